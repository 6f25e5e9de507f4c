/*
 * Turns each licensing result into the shared GameState.licensed flag, dropping results that
 * arrive after the activity has begun finishing.
 */
package com.zaldaren.officeRush;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.m;
import com.zaldaren.engine.core.GameState;

final class LicenseCallback implements LicenseCheckerCallback {
  final OfficeRush activity;

  LicenseCallback(OfficeRush a) {
    activity = a;
  }

  @Override
  public final void a() {
    // A late result on a closing activity leaves the flag untouched.
    if (activity.isFinishing()) return;
    GameState.licensed = true;
  }

  @Override
  public final void a(m reason) {
    if (activity.isFinishing()) return;
    // The reason is logged before the flag is cleared.
    System.out.println("License checking failed with code: " + reason);
    GameState.licensed = false;
  }

  @Override
  public final void b() {
    if (activity.isFinishing()) return;
    GameState.licensed = false;
  }
}
