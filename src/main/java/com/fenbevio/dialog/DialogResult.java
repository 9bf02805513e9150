/*
 * Callback through which DialogCustom reports a choice, tagged with the requestCode the caller
 * gave.
 */
package com.fenbevio.dialog;

/**
 * Receives DialogCustom's choice: a list position, 0 or 1 for the buttons, -1 when dismissed.
 */
public interface DialogResult
{
	void dialogResult(int requestCode, int result);
}
