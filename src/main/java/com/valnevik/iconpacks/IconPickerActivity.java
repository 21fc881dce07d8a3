/*
 * Marks the picker screen as always in pick mode, reusing the main catalog screen.
 */
package com.valnevik.iconpacks;

public class IconPickerActivity extends MainActivity {
    @Override protected boolean isPicking() { return true; }
}
