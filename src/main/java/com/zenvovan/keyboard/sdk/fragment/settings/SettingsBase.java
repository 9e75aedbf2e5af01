/*
 * Empty abstract base type that declares no members of its own.
 */
package com.zenvovan.keyboard.sdk.fragment.settings;

public abstract class SettingsBase {
}
