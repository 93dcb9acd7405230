// Stand-in for the Unity Ads SDK's generated initialization-request messages: the quick
// capabilities part only, as plain immutable values with builders.
package quasavel.v1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class InitializationRequestOuterClass {
    private InitializationRequestOuterClass() {}

    public interface QuickCapabilitiesOrBuilder {
        boolean hasAndroid();

        QuickCapabilities.Android getAndroid();

        boolean hasIos();

        QuickCapabilities.Ios getIos();
    }

    public static final class QuickCapabilities implements QuickCapabilitiesOrBuilder {
        public enum PlatformSpecificCase { ANDROID, IOS, PLATFORMSPECIFIC_NOT_SET }

        private final Android android;
        private final Ios ios;

        private QuickCapabilities(Android android, Ios ios) {
            this.android = android;
            this.ios = ios;
        }

        public static Builder newBuilder() { return new Builder(); }

        public Builder toBuilder() {
            Builder b = new Builder();
            b.android = android;
            b.ios = ios;
            return b;
        }

        @Override public boolean hasAndroid() { return android != null; }
        @Override public Android getAndroid() { return android != null ? android : Android.newBuilder().build(); }
        @Override public boolean hasIos() { return ios != null; }
        @Override public Ios getIos() { return ios != null ? ios : Ios.newBuilder().build(); }

        public static final class Builder implements QuickCapabilitiesOrBuilder {
            private Android android;
            private Ios ios;

            @Override public boolean hasAndroid() { return android != null; }
            @Override public Android getAndroid() { return android != null ? android : Android.newBuilder().build(); }
            @Override public boolean hasIos() { return ios != null; }
            @Override public Ios getIos() { return ios != null ? ios : Ios.newBuilder().build(); }

            /** android and ios are one choice: setting one clears the other. */
            public Builder setAndroid(Android value) { android = value; ios = null; return this; }
            public Builder clearAndroid() { android = null; return this; }
            /**
             * Accepts null and then leaves neither platform set, unlike generated protobuf
             * builders, which throw NullPointerException for a null message; setAndroid likewise
             * takes null here.
             */
            public Builder setIos(Ios value) { ios = value; android = null; return this; }
            public Builder clearIos() { ios = null; return this; }

            public PlatformSpecificCase getPlatformSpecificCase() {
                if (android != null) return PlatformSpecificCase.ANDROID;
                if (ios != null) return PlatformSpecificCase.IOS;
                return PlatformSpecificCase.PLATFORMSPECIFIC_NOT_SET;
            }

            public Builder clearPlatformSpecific() { android = null; ios = null; return this; }

            public QuickCapabilities build() { return new QuickCapabilities(android, ios); }
        }

        public static final class Android {
            public enum Capability {
                CAPABILITY_UNSPECIFIED,
                CAPABILITY_CRONET,
                CAPABILITY_CRONET_FALLBACK_PROVIDER,
                CAPABILITY_OKHTTP3,
                CAPABILITY_PLAY_SERVICES_BASE,
                CAPABILITY_OMID,
                CAPABILITY_INSTALL_REFERRER,
                CAPABILITY_APP_SET_ID,
                CAPABILITY_FIREBASE_INSTALLATIONS,
                CAPABILITY_BILLING_CLIENT,
                CAPABILITY_AD_QUALITY,
                CAPABILITY_WORK_MANAGER,
                CAPABILITY_WORK_MANAGER_DATABASE_IMPL,
                CAPABILITY_ANDROIDX_STARTUP_PROVIDER,
            }

            private final List<Capability> capabilities;

            private Android(List<Capability> capabilities) {
                this.capabilities = Collections.unmodifiableList(new ArrayList<>(capabilities));
            }

            public static Builder newBuilder() { return new Builder(); }

            public Builder toBuilder() { return new Builder().addAllCapabilities(capabilities); }

            public List<Capability> getCapabilitiesList() { return capabilities; }

            /**
             * Gives "Android" followed by the list's own text, unlike generated protobuf messages,
             * whose toString prints the protobuf text format.
             */
            @Override public String toString() { return "Android" + capabilities; }

            public static final class Builder {
                private final List<Capability> capabilities = new ArrayList<>();

                public List<Capability> getCapabilitiesList() { return Collections.unmodifiableList(capabilities); }
                /**
                 * A null value is added to the list as is, unlike generated protobuf builders,
                 * which throw NullPointerException; addAllCapabilities and setCapabilities
                 * likewise do no null check here.
                 */
                public Builder addCapabilities(Capability value) { capabilities.add(value); return this; }
                public Builder addAllCapabilities(Iterable<? extends Capability> values) {
                    for (Capability c : values) capabilities.add(c);
                    return this;
                }
                public Builder setCapabilities(int index, Capability value) { capabilities.set(index, value); return this; }
                public Builder clearCapabilities() { capabilities.clear(); return this; }
                public Android build() { return new Android(capabilities); }
            }
        }

        public static final class Ios {
            private Ios() {}

            public static Builder newBuilder() { return new Builder(); }

            public Builder toBuilder() { return new Builder(); }

            public static final class Builder {
                public Ios build() { return new Ios(); }
            }
        }
    }
}
