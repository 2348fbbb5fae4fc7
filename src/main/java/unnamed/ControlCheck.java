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
        if (this.targets == null) {
            if (this.handler == null) {
                this.target.setAction(1);
                this.target.setPhase(1);
            }
            return;
        }
        if (Battle.isPlayerUnit(this.controller, this.target)) {
            Battle.getPanel(this.controller).setState(2, 0);
            Battle.getPanel(this.controller).setState(0, -1);
            Battle.setPanel(this.controller, Battle.getPanel(this.controller));
        }
        if (Battle.isAutoBattle(this.controller) || !Battle.isPlayerUnit(this.controller, this.target) || this.target.obeys(Battle.getControlLevel(this.controller))) {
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
            Battle.setMessage(this.controller, stringBuffer.toString());
        }
        this.controller.redraw();
        GameUtil.sleep(500L);
        Battle.setMessage(this.controller, (String) null);
    }
}
