/*
 * Lists the fusion recipes of every recipe group whose world flag bit is set, and fuses two
 * carried beasts into a new one. The constructor gathers the recipes once. handleKey moves the
 * selection, and on 5 it asks for an action in an OptionDialog, which either opens RecipePanel or
 * calls fuse.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 合成: the recipes of the unlocked groups (script op 80/3-5). 5 on a recipe: 合成 fuses the two
 * carried beasts it names into its offspring, 查看 shows the recipe (RecipePanel).
 */
public final class SynthesisScreen extends Panel {
	private ScrollList list = new ScrollList();
	private SlotCell[] recipes = null;

	public SynthesisScreen() {
		super("合成");
		Vector unlocked = new Vector();
		// Group g is unlocked by world flag bit g + 1, so groups 0..2 are read from bits 1..3.
		for(int group = 0; group < 3; ++group) {
			SlotCell[] row;
			if(WorldScreen.instance.hasFlagBit(group + 1) && (row = GameData.getRecipeRow(group)) != null) {
				for(int i = 0; i < row.length; ++i) {
					// loadRecipes leaves null for recipes naming unknown species
					if(row[i] != null) {
						unlocked.addElement(row[i]);
					}
				}
			}
		}
		this.recipes = new SlotCell[unlocked.size()];
		unlocked.copyInto(this.recipes);
		for(int i = 0; i < this.recipes.length; ++i) {
			this.list.addItem(this.recipes[i]);
		}
	}

	public final void render(Graphics g, int screenX, int screenY) {
		// With no recipes a notice is drawn, and the empty list is still drawn under it.
		if(this.recipes.length == 0) {
			g.setColor(0xFFFFFF);
			g.drawString("没有开启的合成配方", screenX + this.width / 2, screenY + 4, 17);
		}
		super.drawItems(g, screenX, screenY);
	}

	public final void update() {
		this.list.left = 4;
		this.list.top = 4;
		this.list.width = this.width - 8;
		this.list.height = this.height - 8;
		this.addWidget(this.list);
	}

	public final boolean handleKey(int keyCode, int keyType) {
		switch(keyCode) {
		case 50:
			this.list.selectPrev();
			break;
		case 53:
			SlotCell recipe = (SlotCell)this.list.getSelectedItem();
			if(recipe != null) {
				OptionDialog options = new OptionDialog(new String[]{"合成", "查看"}, 4, 1, true);
				options.run();
				// Result 0 means an option was confirmed; cancelling the dialog does nothing.
				if(options.getResult() == 0) {
					if(options.getSelectedText().equals("查看")) {
						(new Window(new RecipePanel(recipe, this.recipes))).run();
					} else {
						this.fuse(recipe);
					}
				}
			}
			break;
		case 56:
			this.list.selectNext();
		}
		// Returns false for every key, so this panel never asks to close from here.
		return false;
	}

	// the two carried beasts of the recipe's species become its offspring
	private void fuse(SlotCell recipe) {
		WorldScreen world = WorldScreen.instance;
		Monster a = null;
		Monster b = null;
		// The else-if lets a recipe that names one species twice take two different beasts: the
		// first match fills a and the next match fills b.
		for(int i = 0; i < world.beasts.length; ++i) {
			Monster m = world.beasts[i];
			if(a == null && m.id == recipe.firstSlotIndex) {
				a = m;
			} else if(b == null && m.id == recipe.secondSlotIndex) {
				b = m;
			}
		}
		Monster child;
		// Nothing is removed unless both parents are carried and breeding returns a child.
		if(a == null || b == null || (child = GameData.breedMonsters(a, b)) == null) {
			(new MessageToast("身上没有合成所需的神兽")).run();
			return;
		}
		// Both parents leave before the child is added, so addBeast's limit of 6 carried beasts
		// has room.
		world.removeBeast(a);
		world.removeBeast(b);
		world.addBeast(child);
		(new MessageToast("合成得到#00cc33" + child.name + "#!")).run();
	}

	public final void onFocus() {
	}

	public final void onBlur() {
	}
}
