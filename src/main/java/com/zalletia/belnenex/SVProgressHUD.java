/*
 * Declares an empty class with no fields or methods.
 */
package com.zalletia.belnenex;

public class SVProgressHUD {
}
