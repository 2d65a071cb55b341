package by.eltafen.android.vk.common.support;

/**
 * A screen that tells whether a call needing a newly added permission is in flight.
 */
public interface INewFeature {

    boolean isNewFeatureCall();
}
