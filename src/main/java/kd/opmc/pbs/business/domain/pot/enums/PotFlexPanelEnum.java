/*
 * Maps each add-member tab key to the flex panel key that hosts its team page, with a linear
 * lookup from tab to panel.
 */
package kd.opmc.pbs.business.domain.pot.enums;

/**
 * 添加成员页签与其承载团队页面的面板
 */
public enum PotFlexPanelEnum {

    POT_TAB_ONE("pot_tab_one", "pot_flex_one"),
    POT_TAB_TWO("pot_tab_two", "pot_flex_two"),
    POT_TAB_THREE("pot_tab_three", "pot_flex_three"),
    POT_TAB_FOUR("pot_tab_four", "pot_flex_four"),
    POT_TAB_FIVE("pot_tab_five", "pot_flex_five");

    private final String tabName;

    private final String panelName;

    PotFlexPanelEnum(String tabName, String panelName) {
        this.tabName = tabName;
        this.panelName = panelName;
    }

    /**
     * Scans the constants in declaration order and returns the panel of the first tab whose name
     * equals the key, e.g. "pot_tab_three" gives "pot_flex_three". An unknown or null key gives
     * null.
     */
    public static String getPanelByTabName(String tabKey) {
        for (PotFlexPanelEnum panel : values()) {
            if (panel.tabName.equals(tabKey)) {
                return panel.panelName;
            }
        }
        return null;
    }
}
