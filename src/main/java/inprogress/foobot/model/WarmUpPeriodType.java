package inprogress.foobot.model;

public enum WarmUpPeriodType {
    INIT("init"), REBOOT("reboot"), NORMAL("normal");

    private final String title;

    WarmUpPeriodType(String title) {
        this.title = title;
    }

    /**
     * Maps the exact lowercase titles back to constants, and returns null for any other string. A
     * null title throws NullPointerException, because Java's switch on a String dereferences it.
     */
    public static WarmUpPeriodType getByTitle(String title) {
        WarmUpPeriodType warmUpPeriodType = null;
        switch (title) {
            case "init":
                warmUpPeriodType = INIT;
                break;
            case "reboot":
                warmUpPeriodType = REBOOT;
                break;
            case "normal":
                warmUpPeriodType = NORMAL;
                break;
        }
        return warmUpPeriodType;
    }

    public String getTitle() {
        return title;
    }
}
