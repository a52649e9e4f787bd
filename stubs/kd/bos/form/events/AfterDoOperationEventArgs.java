package kd.bos.form.events;

/** Stand-in for the host platform: the event after an operation ran on a form. */
public class AfterDoOperationEventArgs {
    private final String operateKey;

    public AfterDoOperationEventArgs(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
