/*
 * Handles a tap on a share menu item by looking up the matching launch intent and starting it.
 */
package com.mivorio.dev283381.app336264;

import android.content.Intent;

import com.actionbarsherlock.view.MenuItem;

final class ShareItemClickListener implements MenuItem.OnMenuItemClickListener{
  final ShareActionProvider provider;
  private ShareItemClickListener(ShareActionProvider provider){
   this.provider = provider;
  }
  /**
   * The byte argument only selects this package-level constructor; it is ignored.
   */
  ShareItemClickListener(ShareActionProvider provider, byte marker){
   this(provider);
  }
    @Override
    public final boolean onMenuItemClick(MenuItem item){
     // The source is looked up from the provider's context and source name, and the menu item id
     // selects the intent.
     Intent launchIntent = RankerSource.get(provider.context, provider.sourceName).intentForItem(item.getItemId());
     // A null intent is skipped, but the click is still reported as handled.
     if (launchIntent != null) {
      provider.context.startActivity(launchIntent);
     }return true;
    }
}
