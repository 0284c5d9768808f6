/*
 * Subclasses FileProvider unchanged, giving a separately named provider class to register.
 */
package it.synotix.fenophoto;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
