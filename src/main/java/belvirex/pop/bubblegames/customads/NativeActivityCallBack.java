package belvirex.pop.bubblegames.customads;

/**
 * What NativeActivity reports about the native ad it shows: opened once set up, a reward and a
 * close when it is finished.
 */
public interface NativeActivityCallBack {
    void onAdOpened();

    void onAdClosed();

    void onUserEarnedReward();
}
