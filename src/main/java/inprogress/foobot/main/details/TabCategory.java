/*
 * Lists the three tabs of the details screen, each with the string resource of its title, which
 * TabBar resolves for display.
 */
package inprogress.foobot.main.details;

import inprogress.foobot.R;

public enum TabCategory {
    LIVE(R.string.details_category_live),
    STATUS(R.string.details_category_status),
    TIPS(R.string.details_category_tips);

    private final int titleResource;

    TabCategory(int titleResource) {
        this.titleResource = titleResource;
    }

    public int getTitleResource() {
        return titleResource;
    }
}
