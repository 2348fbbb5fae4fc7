/*
 * Shows a list of choice strings in a panel, with an optional description box below it that
 * follows the current selection. The constructor only stores the arrays. update lays out and adds
 * the list widget and, when descriptions exist, adds a divider line and the description box, which
 * updateDescription writes to, so update must run before descriptions can show. setChoices refills
 * the list model and clamps the selection. Key codes 50 and 56 move the selection and refresh the
 * description.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ChoiceForm extends Panel {
	public int getSelectedIndex() {
		return this.choiceModel.getSelectedIndex();
	}

	/**
	 * With descriptions, the lower band of itemGap rows plus the border thickness is painted in a
	 * second colour behind the description area; without them the whole panel takes the first
	 * colour.
	 */
	public void render(Graphics g, int offsetX, int offsetY) {
		if (this.descriptions == null) {
			g.setColor(2455690);
			g.fillRect(offsetX, offsetY, width, height);
		} else {
			g.setColor(2455690);
			g.fillRect(offsetX, offsetY, width, height - itemGap);
			g.setColor(9727058);
			g.fillRect(offsetX, offsetY + height - itemGap - FramedWidget.borderPalette.length,
					width, itemGap + FramedWidget.borderPalette.length);
		}
		super.drawItems(g, offsetX, offsetY);
	}

	public void onFocus() {
	}

	public void onBlur() {
	}

	/**
	 * The list is inset 4 pixels on each side. Its height keeps an 8-pixel margin plus, with
	 * descriptions, itemGap and the divider's ColorBar.colorCount thickness. Example: height 100
	 * and lineHeight 12 give itemGap 24, so the list height is 68 minus colorCount.
	 */
	public void update() {
		this.choiceModel.left = 4;
		this.choiceModel.top = 4;
		this.choiceModel.width = width - 2 * this.choiceModel.left;
		this.choiceModel.height = height - 8 -
				(descriptions == null ? 0 : (itemGap + ColorBar.colorCount));
		this.fillModel();
		this.addWidget(this.choiceModel);
		if (descriptions == null) {
			return;
		}
		// The divider sits directly under the list. The description box starts below the divider's
		// thickness and fills the rest, less a 4-pixel bottom margin.
		int y = 4 + this.choiceModel.height;
		this.addLine(y);
		int descriptionBoxY = y + ColorBar.colorCount;

		this.descriptionBox = new MarqueeLabel();
		this.descriptionBox.left = 4;
		this.descriptionBox.top = descriptionBoxY;
		this.descriptionBox.width = this.width - 8;
		this.descriptionBox.height = this.height - descriptionBoxY - 4;
		this.addWidget(this.descriptionBox);
		this.updateDescription();
	}

	/**
	 * A selection out of range leaves the box text unchanged, for example -1 on an empty list or
	 * an index past a shorter descriptions array.
	 */
	private void updateDescription() {
		int selected = this.choiceModel.getSelectedIndex();
		if (this.descriptions == null ||
				selected < 0 ||
				selected >= this.descriptions.length) {
			return;
		}
		this.descriptionBox.setText(
				this.descriptions[selected]);
	}

	public void setChoices(String[] choices, String[] description) {
		if (choices == null) {
			throw new NullPointerException();
		}
		this.choices = choices;
		this.descriptions = description;
		this.fillModel();
		this.updateDescription();
	}

	/**
	 * Rebuilds the list from scratch, giving each entry a null second column. clampSelection keeps
	 * the old selection index inside the new length.
	 */
	private void fillModel() {
		this.choiceModel.clear();
		for (int index = 0; index < this.choices.length; index++) {
			this.choiceModel.add(this.choices[index], null);
		}
		this.choiceModel.clampSelection();
	}

	/**
	 * The description box is advanced on every key, including keys that are not handled. Every
	 * branch returns false.
	 */
	public boolean handleKey(int key, int about) {
		if (this.descriptionBox != null) {
			this.descriptionBox.update();
		}
		switch (key) {
			case 50:
				this.choiceModel.moveUp();
				this.updateDescription();
				return false;
			case 56:
				this.choiceModel.moveDown();
				this.updateDescription();
				return false;
			default:
				return false;
		}
	}

	public ChoiceForm(String title, String[] choices, String[] descriptions) {
		super(title);
		if (choices == null) {
			throw new NullPointerException("choices == null!");
		}
		this.choices = choices;
		this.descriptions = descriptions;
	}

	private TwoColumnList choiceModel = new TwoColumnList();
	private MarqueeLabel descriptionBox = null;
	/**
	 * Height kept for the description area: two text lines, fixed from GameUtil.lineHeight when
	 * the class is initialised.
	 */
	private static int itemGap = 2 * GameUtil.lineHeight;
	private String[] choices = null;
	private String[] descriptions = null;
}
