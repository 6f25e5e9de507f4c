// Stand-in for the OpenFeint dashboard: opening it shows nothing.
package com.openfeint.api.ui;

public class Dashboard {
	public static void open() {
	}
}
