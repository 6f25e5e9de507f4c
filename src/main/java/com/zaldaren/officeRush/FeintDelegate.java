/*
 * Delegate passed to OpenFeint at startup; it keeps the owning activity and overrides nothing.
 */
package com.zaldaren.officeRush;

import com.openfeint.api.OpenFeintDelegate;

final class FeintDelegate extends OpenFeintDelegate {  
  final OfficeRush activity;
  
  FeintDelegate(OfficeRush a) { activity = a; }
}
