/*
 * A flat table of int ids, one per field name, with no methods and no state beyond these finals;
 * other code reads a field wherever it needs that id. Most fields get their value in the
 * declaration, while 44 blank finals get theirs in the static block at the end, which runs once
 * when the class is first initialized. From outside, both kinds read the same, but only the
 * declaration-initialized ones are compile-time constants that callers copy into their own code
 * and may use as switch case labels. Down the declaration order the values rise strictly and none
 * repeats, from 2130968579 to 2130969906.
 */
package app.attr;

/**
 * Attribute resource ids.
 */
public final class AttrIds {

    /**
     * Lowest value in the table. Each later field, whether it is set in its declaration or in the
     * static block, holds a larger value than the field declared above it, so declaration order is
     * also numeric order; keep that when adding a field.
     */
    public static final int actionBarDivider=2130968579;
    public static final int actionBarItemBackground=2130968580;
    /**
     * Blank final with no value in the declaration; the static block gives it 2130968581, between
     * actionBarItemBackground at 2130968580 and actionBarSize at 2130968582. Java requires exactly
     * one assignment in a static initializer, so dropping that line stops compilation. Another
     * class that reads this field triggers this class's initialization and uses the assigned value
     * rather than a copy embedded at its own compile time.
     */
    public static final int actionBarPopupTheme;
    public static final int actionBarSize;
    public static final int actionBarSplitStyle=2130968583;
    public static final int actionBarStyle;
    public static final int actionBarTabBarStyle;
    public static final int actionBarTabStyle;
    public static final int actionBarTabTextStyle;
    public static final int actionBarTheme;
    public static final int actionBarWidgetTheme;
    /**
     * Constant variable, because the value sits in the declaration. Code compiled against this
     * class embeds 2130968590 directly, so after a change here such callers keep the old number
     * until they are recompiled.
     */
    public static final int actionButtonStyle=2130968590;
    public static final int actionDropDownStyle;
    public static final int actionLayout=2130968592;
    public static final int actionMenuTextAppearance=2130968593;
    public static final int actionMenuTextColor=2130968594;
    public static final int actionModeBackground=2130968595;
    public static final int actionModeCloseButtonStyle=2130968596;
    public static final int actionModeCloseDrawable=2130968597;
    public static final int actionModeCopyDrawable=2130968598;
    public static final int actionModeCutDrawable=2130968599;
    public static final int actionModeFindDrawable=2130968600;
    public static final int actionModePasteDrawable=2130968601;
    public static final int actionModePopupWindowStyle;
    public static final int actionModeSelectAllDrawable=2130968603;
    public static final int actionModeShareDrawable=2130968604;
    public static final int actionModeSplitBackground=2130968605;
    public static final int actionModeStyle;
    public static final int actionModeWebSearchDrawable=2130968607;
    public static final int actionOverflowButtonStyle;
    public static final int actionOverflowMenuStyle;
    public static final int actionProviderClass=2130968610;
    /**
     * The sequence skips 2130968611 between actionProviderClass at 2130968610 and this field at
     * 2130968612. Values are not contiguous, so the next id, or the number of ids in a range,
     * cannot be derived by adding to a neighbour's value.
     */
    public static final int actionViewClass=2130968612;
    public static final int activityChooserViewStyle=2130968613;
    public static final int alertDialogButtonGroupStyle=2130968614;
    public static final int alertDialogCenterButtons;
    public static final int alertDialogStyle;
    public static final int alertDialogTheme;
    public static final int allowStacking=2130968621;
    public static final int alpha=2130968622;
    public static final int alphabeticModifiers=2130968623;
    /**
     * Jump from alphabeticModifiers at 2130968623 to 2130968632 here; the eight values 2130968624
     * to 2130968631 have no field in this table.
     */
    public static final int arrowHeadLength=2130968632;
    public static final int arrowShaftLength=2130968633;
    /**
     * Set to 2130968646 in the static block, just below autoSizeMaxTextSize at 2130968647, so its
     * value still matches its place in the list even though it is assigned elsewhere.
     */
    public static final int autoCompleteTextViewStyle;
    public static final int autoSizeMaxTextSize=2130968647;
    public static final int autoSizeMinTextSize=2130968648;
    public static final int autoSizePresetSizes=2130968649;
    public static final int autoSizeStepGranularity=2130968650;
    public static final int autoSizeTextType=2130968651;
    public static final int background=2130968653;
    public static final int backgroundSplit=2130968660;
    public static final int backgroundStacked=2130968661;
    public static final int backgroundTint=2130968662;
    public static final int backgroundTintMode=2130968663;
    public static final int barLength=2130968667;
    public static final int borderlessButtonStyle=2130968683;
    public static final int buttonBarButtonStyle=2130968700;
    public static final int buttonBarNegativeButtonStyle=2130968701;
    public static final int buttonBarNeutralButtonStyle=2130968702;
    public static final int buttonBarPositiveButtonStyle=2130968703;
    public static final int buttonBarStyle=2130968704;
    public static final int buttonCompat=2130968705;
    public static final int buttonGravity=2130968706;
    public static final int buttonIconDimen=2130968707;
    public static final int buttonPanelSideLayout=2130968708;
    /**
     * buttonStyle, set to 2130968710 in the static block, and buttonStyleSmall at 2130968711
     * differ by one. Only buttonStyleSmall can appear as a switch case label, because buttonStyle
     * is not a constant expression.
     */
    public static final int buttonStyle;
    public static final int buttonStyleSmall=2130968711;
    public static final int buttonTint=2130968712;
    public static final int buttonTintMode=2130968713;
    public static final int checkboxStyle;
    public static final int checkedTextViewStyle=2130968786;
    public static final int closeIcon=2130968823;
    public static final int closeItemLayout=2130968830;
    public static final int collapseContentDescription=2130968831;
    public static final int collapseIcon=2130968832;
    public static final int color=2130968837;
    /**
     * colorAccent, colorButtonNormal and the three colorControl fields are blank finals with
     * values 2130968838 and 2130968840 to 2130968843. These interleave with color at 2130968837,
     * colorBackgroundFloating at 2130968839 and colorError at 2130968844, which are set inline, so
     * the run 2130968837 to 2130968844 is fully taken but split between the declarations and the
     * static block.
     */
    public static final int colorAccent;
    public static final int colorBackgroundFloating=2130968839;
    public static final int colorButtonNormal;
    public static final int colorControlActivated;
    public static final int colorControlHighlight;
    public static final int colorControlNormal;
    public static final int colorError=2130968844;
    public static final int colorPrimary;
    public static final int colorPrimaryDark=2130968852;
    public static final int colorSwitchThumbNormal;
    public static final int commitIcon=2130968872;
    public static final int contentDescription=2130968880;
    public static final int contentInsetEnd=2130968881;
    public static final int contentInsetEndWithActions=2130968882;
    public static final int contentInsetLeft=2130968883;
    public static final int contentInsetRight=2130968884;
    public static final int contentInsetStart=2130968885;
    public static final int contentInsetStartWithNavigation=2130968886;
    public static final int controlBackground=2130968897;
    public static final int customNavigationLayout=2130968940;
    public static final int defaultQueryHint=2130968956;
    public static final int dialogCornerRadius=2130968964;
    public static final int dialogPreferredPadding=2130968979;
    public static final int dialogTheme;
    public static final int displayOptions=2130968996;
    public static final int divider=2130968997;
    public static final int dividerHorizontal=2130969001;
    public static final int dividerPadding=2130969002;
    public static final int dividerVertical=2130969003;
    public static final int drawableBottomCompat=2130969009;
    public static final int drawableEndCompat=2130969010;
    public static final int drawableLeftCompat=2130969011;
    public static final int drawableRightCompat=2130969012;
    public static final int drawableSize=2130969013;
    public static final int drawableStartCompat=2130969014;
    public static final int drawableTint=2130969015;
    public static final int drawableTintMode=2130969016;
    public static final int drawableTopCompat=2130969017;
    public static final int drawerArrowStyle;
    public static final int dropDownListViewStyle;
    public static final int dropdownListPreferredItemHeight=2130969021;
    public static final int editTextBackground=2130969023;
    public static final int editTextColor=2130969024;
    public static final int editTextStyle;
    public static final int elevation=2130969026;
    public static final int expandActivityOverflowButtonDrawable=2130969046;
    public static final int firstBaselineToTopHeight=2130969076;
    public static final int font=2130969099;
    public static final int fontFamily=2130969100;
    public static final int fontProviderAuthority=2130969101;
    public static final int fontProviderCerts=2130969102;
    public static final int fontProviderFetchStrategy=2130969103;
    public static final int fontProviderFetchTimeout=2130969104;
    public static final int fontProviderPackage=2130969105;
    public static final int fontProviderQuery=2130969106;
    public static final int fontStyle=2130969108;
    public static final int fontVariationSettings=2130969109;
    public static final int fontWeight=2130969110;
    public static final int gapBetweenBars=2130969114;
    public static final int goIcon=2130969116;
    public static final int height=2130969120;
    public static final int hideOnContentScroll=2130969127;
    public static final int homeAsUpIndicator;
    public static final int homeLayout=2130969134;
    public static final int icon=2130969137;
    public static final int iconTint=2130969143;
    public static final int iconTintMode=2130969144;
    public static final int iconifiedByDefault=2130969145;
    public static final int imageButtonStyle;
    public static final int indeterminateProgressStyle=2130969174;
    public static final int initialActivityCount=2130969181;
    public static final int isLightTheme=2130969206;
    public static final int itemPadding=2130969225;
    public static final int lastBaselineToBottomHeight=2130969248;
    public static final int layout=2130969253;
    /**
     * Jump from layout at 2130969253 to 2130969331 here, a gap of 78 values with no field in this
     * table.
     */
    public static final int lineHeight=2130969331;
    public static final int listChoiceBackgroundIndicator=2130969334;
    public static final int listChoiceIndicatorMultipleAnimated=2130969335;
    public static final int listChoiceIndicatorSingleAnimated=2130969336;
    public static final int listDividerAlertDialog=2130969337;
    public static final int listItemLayout=2130969338;
    public static final int listLayout=2130969339;
    public static final int listMenuViewStyle;
    public static final int listPopupWindowStyle;
    /**
     * listPreferredItemHeight through listPreferredItemPaddingStart hold 2130969342 to 2130969348
     * with no gap. They follow directly after listMenuViewStyle at 2130969340 and
     * listPopupWindowStyle at 2130969341, which are assigned in the static block.
     */
    public static final int listPreferredItemHeight=2130969342;
    public static final int listPreferredItemHeightLarge=2130969343;
    public static final int listPreferredItemHeightSmall=2130969344;
    public static final int listPreferredItemPaddingEnd=2130969345;
    public static final int listPreferredItemPaddingLeft=2130969346;
    public static final int listPreferredItemPaddingRight=2130969347;
    public static final int listPreferredItemPaddingStart=2130969348;
    public static final int logo=2130969350;
    public static final int logoDescription=2130969351;
    public static final int maxButtonHeight=2130969400;
    public static final int measureWithLargestChild=2130969408;
    public static final int menu=2130969409;
    public static final int multiChoiceItemLayout=2130969452;
    public static final int navigationContentDescription=2130969453;
    public static final int navigationIcon=2130969454;
    public static final int navigationMode=2130969456;
    public static final int numericModifiers=2130969465;
    public static final int overlapAnchor=2130969493;
    public static final int paddingBottomNoButtons=2130969495;
    public static final int paddingEnd=2130969497;
    public static final int paddingStart=2130969500;
    public static final int paddingTopNoTitle=2130969501;
    public static final int panelBackground=2130969503;
    public static final int panelMenuListTheme;
    public static final int panelMenuListWidth=2130969505;
    public static final int popupMenuStyle=2130969545;
    public static final int popupTheme=2130969546;
    public static final int popupWindowStyle=2130969547;
    public static final int preserveIconSpacing=2130969551;
    public static final int progressBarPadding=2130969553;
    public static final int progressBarStyle=2130969554;
    public static final int queryBackground=2130969555;
    public static final int queryHint=2130969556;
    public static final int radioButtonStyle;
    public static final int ratingBarStyle;
    public static final int ratingBarStyleIndicator=2130969561;
    public static final int ratingBarStyleSmall=2130969562;
    public static final int searchHintIcon=2130969581;
    public static final int searchIcon=2130969582;
    public static final int searchViewStyle;
    public static final int seekBarStyle;
    public static final int selectableItemBackground=2130969591;
    public static final int selectableItemBackgroundBorderless=2130969592;
    public static final int showAsAction=2130969625;
    public static final int showDividers=2130969631;
    public static final int showText=2130969635;
    public static final int showTitle=2130969636;
    public static final int singleChoiceItemLayout=2130969638;
    public static final int spinBars=2130969663;
    public static final int spinnerDropDownItemStyle=2130969664;
    public static final int spinnerStyle;
    public static final int splitTrack=2130969666;
    public static final int srcCompat=2130969680;
    public static final int state_above_anchor=2130969688;
    public static final int subMenuArrow=2130969701;
    public static final int submitBackground=2130969702;
    public static final int subtitle=2130969704;
    public static final int subtitleTextAppearance=2130969706;
    public static final int subtitleTextColor=2130969707;
    public static final int subtitleTextStyle=2130969708;
    public static final int suggestionRowLayout=2130969730;
    public static final int switchMinWidth=2130969731;
    public static final int switchPadding=2130969732;
    public static final int switchStyle;
    public static final int switchTextAppearance=2130969734;
    public static final int textAllCaps=2130969766;
    public static final int textAppearanceLargePopupMenu=2130969777;
    public static final int textAppearanceListItem=2130969779;
    public static final int textAppearanceListItemSecondary=2130969780;
    public static final int textAppearanceListItemSmall=2130969781;
    public static final int textAppearancePopupMenuHeader=2130969783;
    public static final int textAppearanceSearchResultSubtitle=2130969784;
    public static final int textAppearanceSearchResultTitle=2130969785;
    public static final int textAppearanceSmallPopupMenu=2130969786;
    public static final int textColorAlertDialogListItem=2130969790;
    /**
     * Gets 2130969791 in the static block, between textColorAlertDialogListItem at 2130969790 and
     * textLocale at 2130969795.
     */
    public static final int textColorSearchUrl;
    public static final int textLocale=2130969795;
    public static final int theme=2130969799;
    public static final int thickness=2130969801;
    public static final int thumbTextPadding=2130969807;
    public static final int thumbTint=2130969808;
    public static final int thumbTintMode=2130969809;
    public static final int tickMark=2130969813;
    public static final int tickMarkTint=2130969814;
    public static final int tickMarkTintMode=2130969815;
    public static final int tint=2130969827;
    public static final int tintMode=2130969828;
    public static final int title=2130969829;
    public static final int titleMargin=2130969833;
    public static final int titleMarginBottom=2130969834;
    public static final int titleMarginEnd=2130969835;
    public static final int titleMarginStart=2130969836;
    public static final int titleMarginTop=2130969837;
    public static final int titleMargins=2130969838;
    public static final int titleTextAppearance=2130969839;
    public static final int titleTextColor=2130969840;
    public static final int titleTextStyle=2130969841;
    public static final int toolbarNavigationButtonStyle;
    public static final int toolbarStyle;
    public static final int tooltipForegroundColor=2130969846;
    public static final int tooltipFrameBackground=2130969847;
    public static final int tooltipText=2130969849;
    public static final int track=2130969853;
    public static final int trackTint=2130969860;
    public static final int trackTintMode=2130969861;
    public static final int ttcIndex=2130969871;
    public static final int viewInflaterClass=2130969888;
    public static final int voiceIcon=2130969890;
    public static final int windowActionBar=2130969897;
    public static final int windowActionBarOverlay=2130969898;
    public static final int windowActionModeOverlay=2130969899;
    public static final int windowFixedHeightMajor=2130969900;
    public static final int windowFixedHeightMinor=2130969901;
    public static final int windowFixedWidthMajor=2130969902;
    public static final int windowFixedWidthMinor=2130969903;
    public static final int windowMinWidthMajor=2130969904;
    public static final int windowMinWidthMinor=2130969905;
    /**
     * Highest value in the table. windowActionBar through this field form the unbroken run
     * 2130969897 to 2130969906, ten ids in ten consecutive declarations.
     */
    public static final int windowNoTitle=2130969906;

    static {
        // Runs once, when the JVM first initializes this class, assigning in textual order. Each
        // blank final above must be assigned exactly once here. Because any outside read of one of
        // them first runs this block, a caller outside the class gets the assigned value rather
        // than the default 0.
        actionBarPopupTheme=2130968581;
        actionBarSize=2130968582;
        actionBarStyle=2130968584;
        actionBarTabBarStyle=2130968585;
        actionBarTabStyle=2130968586;
        actionBarTabTextStyle=2130968587;
        actionBarTheme=2130968588;
        actionBarWidgetTheme=2130968589;
        actionDropDownStyle=2130968591;
        actionModePopupWindowStyle=2130968602;
        actionModeStyle=2130968606;
        actionOverflowButtonStyle=2130968608;
        actionOverflowMenuStyle=2130968609;
        alertDialogCenterButtons=2130968615;
        alertDialogStyle=2130968616;
        alertDialogTheme=2130968617;
        autoCompleteTextViewStyle=2130968646;
        // 2130968710 sits after buttonPanelSideLayout at 2130968708, leaving 2130968709 without a
        // field.
        buttonStyle=2130968710;
        // 2130968777 follows buttonTintMode at 2130968713 and precedes checkedTextViewStyle at
        // 2130968786, with gaps on both sides.
        checkboxStyle=2130968777;
        colorAccent=2130968838;
        colorButtonNormal=2130968840;
        colorControlActivated=2130968841;
        colorControlHighlight=2130968842;
        colorControlNormal=2130968843;
        colorPrimary=2130968851;
        colorSwitchThumbNormal=2130968859;
        dialogTheme=2130968980;
        // drawerArrowStyle at 2130969018 comes right after drawableTopCompat at 2130969017.
        // dropDownListViewStyle on the next line takes 2130969020, skipping 2130969019.
        drawerArrowStyle=2130969018;
        dropDownListViewStyle=2130969020;
        editTextStyle=2130969025;
        homeAsUpIndicator=2130969133;
        imageButtonStyle=2130969148;
        listMenuViewStyle=2130969340;
        listPopupWindowStyle=2130969341;
        panelMenuListTheme=2130969504;
        radioButtonStyle=2130969558;
        ratingBarStyle=2130969560;
        searchViewStyle=2130969584;
        seekBarStyle=2130969590;
        spinnerStyle=2130969665;
        switchStyle=2130969733;
        textColorSearchUrl=2130969791;
        // These two take 2130969844 and 2130969845, just below tooltipForegroundColor at
        // 2130969846. Because they are assigned here, a changed value reaches readers in other
        // classes at run time without recompiling them.
        toolbarNavigationButtonStyle=2130969844;
        toolbarStyle=2130969845;
    }

}
