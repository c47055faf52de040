package it.near.sdk.operation;

import org.jetbrains.annotations.Nullable;

/**
 * The user's profile on the SDK side. The profile id itself is kept by
 * {@link it.near.sdk.JalveZoManager}.
 */
public class JalveZoUserProfile {

  public interface ProfileFetchListener {
    void onProfileId(@Nullable String profileId);

    void onError(@Nullable String error);
  }
}
