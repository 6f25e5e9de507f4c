// Stand-in for the OpenFeint sign-in service's delegate: no callbacks are ever made.
package com.openfeint.api;

public abstract class OpenFeintDelegate {
}
