package consent;

import android.content.Context;

import com.google.android.gms.internal.consent_sdk.zzcm;
import com.google.android.gms.internal.consent_sdk.zzcu;

import java.util.ArrayList;
import java.util.List;

/** Contains data used to build consent parameters. */
public class ConsentParams {

  /** Extra data used to build consent parameters. */
  private final boolean debugEnabled;
  /**
   * Copied from the builder at construction, so later builder changes never reach an existing
   * instance.
   */
  private final int debugGeography;

  /** Creates consent parameters. */
  ConsentParams(boolean debugEnabled, Builder builder, BuilderAccess access) {
    this.debugEnabled = debugEnabled;
    // Holds the builder's geography as it was when build() ran, 0 when setDebugGeography was never
    // called.
    this.debugGeography = Builder.getDebugGeography(builder);
  }

  /**
   * Gets the debug geography configured for the current device.
   */
  public int getDebugGeography() {
    return debugGeography;
  }

  /**
   * Indicates whether debug settings are enabled for this device.
   */
  public boolean isDebugEnabled() {
    return debugEnabled;
  }


  /** Class to help build consent parameters. */
  public static class Builder {

    /** Values used to build consent parameters. */
    private final Context context;
    /**
     * Only membership matters here; duplicate ids change nothing.
     */
    private final java.util.List testDeviceIds = new ArrayList<>();
    private boolean debugEnabled;
    private int debugGeography = 0;

    /** Creates a new builder for consent parameters. */
    public Builder(Context context) {
      // Keeps the application context, so a builder given an Activity does not hold that Activity.
      this.context = context.getApplicationContext();
    }

    public Builder addTestDeviceId(String testDeviceId) {
      testDeviceIds.add(testDeviceId);
      return this;
    }

    /** Creates a new instance of the consent parameters. */
    public ConsentParams build() {
      // Debug is on if any check passes. || stops at the first true, so the device-id lookup runs
      // only when zzcu.zza(true) is false. setDebugEnabled(true) turns debug on whatever the
      // device id.
      boolean debugEnabled =
          zzcu.zza(true)
              || testDeviceIds.contains(zzcm.zza(context))
              || this.debugEnabled;
      return new ConsentParams(debugEnabled, this, null);
    }

    /** Sets a geography for the current device. */
    public Builder setDebugGeography(int debugGeography) {
      this.debugGeography = debugGeography;
      return this;
    }

    public Builder setDebugEnabled(boolean debugEnabled) {
      this.debugEnabled = debugEnabled;
      return this;
    }

    static int getDebugGeography(Builder builder) {
      return builder.debugGeography;
    }


  }


}
