/*
 * Dialog button handler that simply dismisses whichever dialog raised the click.
 */
package com.galmelor.pointer.demo;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener
{
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
