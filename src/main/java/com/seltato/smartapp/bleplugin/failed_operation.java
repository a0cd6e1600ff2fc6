/*
 * Names operations that can fail; currently the only one is send.
 */
package com.seltato.smartapp.bleplugin;

enum failed_operation
{
	send
};
