package belvirex.pop.bubblegames.customads;

/**
 * The look handed to a PopTemplateView* through setStyles. The templates take their look from
 * their layouts, so a built style carries no overrides.
 */
public class NativeTemplateStyle {

    private NativeTemplateStyle() {
    }

    public static class Builder {

        public NativeTemplateStyle build() {
            // Every build gives an empty style, and the Builder has no setters.
            return new NativeTemplateStyle();
        }
    }
}
