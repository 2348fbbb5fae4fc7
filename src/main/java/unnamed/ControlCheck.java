/*
 * Decides, just before a unit acts, whether its skill runs. A living unit with no target list gets
 * changeHp(1) and addMp(1) when it also has no skill. A player-side unit that fails the obey roll
 * shows a half-second banner instead of acting.
 */
package unnamed;

// 执行单位行动前检查其是否受控制
final class ControlCheck {
    // 行动单位
    Monster target = null;
    // 使用的技能
    private Skill handler = null;
    // 技能的目标列表
    private Monster[] targets = null;
    // 所属战斗
    private final Battle controller;

    public ControlCheck(Battle controller, Monster target, Skill handler, Monster[] targets) {
        this.controller = controller;
        this.target = target;
        this.handler = handler;
        this.targets = targets;
    }

    // 检查单位是否受控制, 受控制时对目标执行技能, 否则提示不受控制
    public final void check() {
        if (this.target == null || this.target.isDead()) {
            return;
        }
        // With no target list the method always returns here; only the case with no skill either
        // changes HP and MP.
        if (this.targets == null) {
            if (this.handler == null) {
                this.target.changeHp(1);
                this.target.addMp(1);
            }
            return;
        }
        if (Battle.isPlayerSideOf(this.controller, this.target)) {
            Battle.petSpriteOf(this.controller).playAt(2, 0);
            Battle.petSpriteOf(this.controller).queueFrame(0, -1);
            Battle.addSpriteTo(this.controller, Battle.petSpriteOf(this.controller));
        }
        // The skill runs with no obey roll when Battle.hasPartyOf is true or the unit is not on
        // the player side; only otherwise does obeys draw from the battle's random source.
        if (Battle.hasPartyOf(this.controller) || !Battle.isPlayerSideOf(this.controller, this.target) || this.target.obeys(Battle.rngOf(this.controller))) {
            if (this.handler != null) {
                Battle.performSkill(this.controller, this.target, this.targets, this.handler);
            }
            return;
        }
        {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(this.target.name);
            stringBuffer.append("不受控制");
            stringBuffer.append(".");
            Battle.setBannerOf(this.controller, stringBuffer.toString());
        }
        this.controller.repaint();
        // Blocks the calling thread for 500 ms so the repainted banner stays visible before it is
        // cleared.
        GameUtil.sleep(500L);
        Battle.setBannerOf(this.controller, (String) null);
    }
}
