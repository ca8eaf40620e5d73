/*
 * Holds one setup instruction for a screen in final fields: an action type and a free-form detail,
 * which for OPEN_TAB is the tab to select. toString quotes the detail, e.g.
 * ScreenInitAction{initActionType=OPEN_TAB, actionDetail='notesTab'}.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen;

public class ScreenInitAction {
    private final ScreenInitActionType initActionType;
    private final String actionDetail;

    public ScreenInitAction(ScreenInitActionType initActionType, String ActionDetail) {
        this.initActionType = initActionType;
        this.actionDetail = ActionDetail;
    }

    public ScreenInitActionType getInitActionType() {
        return initActionType;
    }

    public String getActionDetail() {
        return actionDetail;
    }

    @Override
    public String toString() {
        return "ScreenInitAction{" +
                "initActionType=" + initActionType +
                ", actionDetail='" + actionDetail + '\'' +
                '}';
    }
}
