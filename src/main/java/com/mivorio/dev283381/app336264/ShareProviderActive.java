/*
 * Treats a share provider as active only when it has an availability check that reports true.
 */
package com.mivorio.dev283381.app336264;

final class ShareProviderActive implements Cancellable{
  final ShareActionProvider provider;
  private ShareProviderActive(ShareActionProvider provider){
   this.provider = provider;
  }
  /**
   * The byte argument only selects this package-level constructor; it is ignored.
   */
  ShareProviderActive(ShareActionProvider provider, byte marker){
   this(provider);
  }
    @Override
    public final boolean isActive(){
     // Without an availability check the provider counts as inactive, never as available.
     return provider.shareAvailability != null && provider.shareAvailability.isAvailable();
    }
}
