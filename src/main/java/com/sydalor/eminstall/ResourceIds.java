/*
 * Holds one view id as a compile-time int constant.
 */
package com.sydalor.eminstall;

public final class ResourceIds {
  public final static int pdfViewId = 2131296657;
}
