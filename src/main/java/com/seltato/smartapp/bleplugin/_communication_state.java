/*
 * Lists the phases of a communication session, from sleeping through disconnected.
 */
package com.seltato.smartapp.bleplugin;

enum _communication_state
{
	sleeping,
	starting,
	ending,
	waiting_connect,
	sending,
	receiving,
	connected,
	disconnected
};
