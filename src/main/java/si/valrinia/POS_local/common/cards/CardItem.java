package si.valrinia.POS_local.common.cards;

import java.util.List;

/**
 * One bordered card on a card-menu screen.
 *
 * Shapes of card, fixed at construction:
 * <ul>
 *   <li>an opener — tapping runs the action and a chevron is shown;</li>
 *   <li>an action — tapping runs the action;</li>
 *   <li>a choice — the title with its options listed underneath; tapping one chooses it in place;</li>
 *   <li>a toggle, a slider, or a group of child cards under one header.</li>
 * </ul>
 */
public class CardItem {
    private final String title;
    private final Runnable action;
    private final boolean opensAScreen;
    private final String[] options;
    private final Selection selection;
    private final OnChosen onChosen;
    private Subtitle subtitle;
    private SubtitleColour subtitleColour;
    private Subtitle subtitleFlag;
    private Enabled enabled;
    private Switched switched;
    private OnSwitched onSwitched;
    private List<CardItem> children;
    private boolean slider;
    private int min;
    private int max;
    private String lowLabel;
    private String highLabel;
    private SliderLabel sliderLabel;
    private boolean toggle;
    private Runnable longPress;
    /**
     * Starts as "" and withValue maps null to "", so getValue() never returns null. CardRow calls
     * isEmpty() on it.
     */
    private String value = "";
    private boolean compact;

    private CardItem(String title, Runnable action, boolean opensAScreen,
                     String[] options, Selection selection, OnChosen onChosen) {
        this.title = title;
        this.action = action;
        this.opensAScreen = opensAScreen;
        this.options = options;
        this.selection = selection;
        this.onChosen = onChosen;
    }

    public static CardItem opens(String title, Runnable action) {
        // Only cards made here show a chevron.
        return new CardItem(title, action, true, null, null, null);
    }

    public static CardItem does(String title, Runnable action) {
        return new CardItem(title, action, false, null, null, null);
    }

    public static CardItem choice(String title, String[] options, Selection selection,
                                  OnChosen onChosen) {
        // A choice is recognised by its options being non-null. Null options make this an action
        // card with no action.
        return new CardItem(title, null, false, options, selection, onChosen);
    }

    /**
     * A card with a slider for a number between min and max, labelled at both ends.
     */
    public static CardItem slider(String title, int min, int max, String lowLabel,
                                  String highLabel, SliderLabel sliderLabel, Selection selection,
                                  OnChosen onChosen) {
        // The selection is read as an absolute value in min..max. CardRow shifts it by min for the
        // bar.
        CardItem card = new CardItem(title, null, false, null, selection, onChosen);
        card.slider = true;
        card.min = min;
        card.max = max;
        card.lowLabel = lowLabel;
        card.highLabel = highLabel;
        card.sliderLabel = sliderLabel;
        return card;
    }

    public static CardItem toggle(String title, Switched switched, OnSwitched onSwitched) {
        CardItem card = new CardItem(title, null, false, null, null, null);
        card.toggle = true;
        card.switched = switched;
        card.onSwitched = onSwitched;
        return card;
    }

    /**
     * Several cards under one header, so related options stay visually tied.
     */
    public static CardItem group(String title, List<CardItem> children) {
        CardItem card = new CardItem(title, null, false, null, null, null);
        // A group is recognised by non-null children. An empty list still shows the header with no
        // rows.
        card.children = children;
        return card;
    }

    /**
     * Returns the same instance so optional state can be attached as a one-liner.
     */
    public CardItem withSubtitle(Subtitle subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public CardItem withSubtitle(final String text) {
        // The text is fixed when this is called; read() returns the same string every time.
        return withSubtitle(new Subtitle() {
            @Override
            public String read() {
                return text;
            }
        });
    }

    public CardItem withSubtitleColour(SubtitleColour subtitleColour) {
        this.subtitleColour = subtitleColour;
        return this;
    }

    /**
     * Renders as its own red span before the normal subtitle.
     */
    public CardItem withSubtitleFlag(Subtitle flag) {
        this.subtitleFlag = flag;
        return this;
    }

    public String readSubtitleFlag() {
        // A missing flag and a null read both become "", which CardRow treats as no flag.
        if (subtitleFlag == null) return "";
        String flag = subtitleFlag.read();
        return flag == null ? "" : flag;
    }

    public CardItem enabledWhen(Enabled enabled) {
        this.enabled = enabled;
        return this;
    }

    /**
     * Action run when the row is held.
     */
    public CardItem withLongPress(Runnable longPress) {
        this.longPress = longPress;
        return this;
    }

    public Runnable getLongPress() {
        return longPress;
    }

    /** Uses narrower vertical padding for the row. */
    public CardItem compact() {
        this.compact = true;
        return this;
    }

    public boolean isCompact() {
        return compact;
    }

    public CardItem withValue(String value) {
        this.value = value == null ? "" : value;
        return this;
    }

    public String getValue() {
        return value;
    }

    public String getTitle() {
        return title;
    }

    public String readSubtitle() {
        // A slider's subtitle is the label of its current value.
        if (slider) return labelFor(readSelection());
        if (subtitle == null) return "";
        String text = subtitle.read();
        return text == null ? "" : text;
    }

    public int readSubtitleColour() {
        // Returns a colour resource id. 0 means none, and CardRow then falls back to middle grey.
        return subtitleColour == null ? 0 : subtitleColour.read();
    }

    public boolean readEnabled() {
        // A card with no Enabled condition is always enabled.
        return enabled == null || enabled.read();
    }

    public String labelFor(int position) {
        // Without a label the plain number is shown, e.g. 7 gives "7".
        return sliderLabel == null ? String.valueOf(position) : sliderLabel.of(position);
    }

    public boolean opensAScreen() {
        return opensAScreen;
    }

    public boolean isChoice() {
        return options != null;
    }

    public boolean isSlider() {
        return slider;
    }

    public boolean isToggle() {
        return toggle;
    }

    public boolean isGroup() {
        return children != null;
    }

    public List<CardItem> getChildren() {
        return children;
    }

    public boolean readSwitched() {
        // A toggle with no Switched source reads as off.
        return switched != null && switched.read();
    }

    public void switched(boolean on) {
        if (onSwitched != null) onSwitched.switched(on);
    }

    public String[] getOptions() {
        return options;
    }

    /** The lower end of the range a slider spans. */
    public int getMin() {
        return min;
    }

    /** The upper end of the range a slider spans. */
    public int getMax() {
        return max;
    }

    public String getLowLabel() {
        return lowLabel;
    }

    public String getHighLabel() {
        return highLabel;
    }

    public int readSelection() {
        // With no Selection this returns 0, which marks the first option of a choice.
        return selection == null ? 0 : selection.read();
    }

    public void choose(int index) {
        // Does nothing when no OnChosen was given.
        if (onChosen != null) onChosen.chosen(index);
    }

    public void run() {
        if (action != null) action.run();
    }

    public interface Selection {
        int read();
    }

    public interface Subtitle {
        String read();
    }

    public interface SubtitleColour {
        int read();
    }

    public interface OnChosen {
        void chosen(int index);
    }

    public interface Enabled {
        boolean read();
    }

    public interface Switched {
        boolean read();
    }

    public interface OnSwitched {
        void switched(boolean on);
    }

    public interface SliderLabel {
        String of(int position);
    }
}
