package com.seltato.smartapp.bleplugin;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Build;

import java.util.List;
import java.util.UUID;

/**
 * GATT callback for one peripheral. It connects, discovers the requested service, enables
 * notifications on the read then status characteristics, and runs the chunked send and receive
 * exchange, reporting results to the manager as broadcasts.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BLESocket extends BluetoothGattCallback
{
	/********************
	 * member variables *
	 ********************/
	private final static String TAG = BLESocket.class.getSimpleName();

	// The BLE manager
	private final BLEManager manager;

	// The bluetooth device we're communicating with.
	private BluetoothDevice device;

	/**
	 * Upper bound on connect attempts. The counter is reset by disconnect, by a started service
	 * discovery, by every incoming notification and by the connect event.
	 */
	private static final short MAX_RETRY = 5;

	private UUID serviceRequestedId;
	private UUID readCharacteristicId = null;
	private UUID writeCharacteristicId = null;
	private UUID statusCharacteristicId = null;
	private UUID readDescriptorId = null;
	private UUID statusDescriptorId = null;

	/**
	 * False means the next onDescriptorWrite completes the read-notification write and must start
	 * the status one; true means both are registered.
	 */
	private boolean statusNotificationRegistered = false;
	public int reconnectCount = 0;

	private BluetoothGattCharacteristic readCharacteristic = null;
	private BluetoothGattCharacteristic writeCharacteristic = null;
	private BluetoothGattCharacteristic statusCharacteristic = null;

	// The GATT client to connect with a remote device
	private BluetoothGatt mGATTClient;

	private final String device_id;

	private BLEMessage dataToSend = null;
	private BLEMessage dataReceived = null;
	private boolean getStatusRequested = false;
	private boolean sendRequested = false;
	private boolean connectRequested = false;
	private boolean disconnectRequested = false;

	public _communication_state communicationState;

	public BLESocket(Service manager, BluetoothDevice device, String identifier, UUID serviceId)
	{
		this.manager = (BLEManager)manager;

		this.device = device;

		this.mGATTClient = null;

		this.serviceRequestedId = serviceId;
		this.device_id = identifier;

		readCharacteristicId = UUID.fromString(BLEManager.BLE_READ_ID + BLEManager.BASE_SERVICE_ID);
		writeCharacteristicId = UUID.fromString(BLEManager.BLE_WRITE_ID + BLEManager.BASE_SERVICE_ID);
		statusCharacteristicId = UUID.fromString(BLEManager.BLE_STATUS_ID + BLEManager.BASE_SERVICE_ID);

		readDescriptorId = UUID.fromString(BLEManager.BLE_READ_DESC_ID + BLEManager.BASE_SERVICE_ID);
		statusDescriptorId = UUID.fromString(BLEManager.BLE_STATUS_DESC_ID + BLEManager.BASE_SERVICE_ID);

		this.communicationState = _communication_state.sleeping;

		// Only assigned here, so dataReceived is never null when chunks are added.
		dataReceived = new BLEMessage(null);
	}

	public boolean isStatusNotificationRegistered()
	{
		return this.statusNotificationRegistered;
	}

	public void setStatusNotificationRegistered(boolean statusNotificationRegistered)
	{
		this.statusNotificationRegistered = statusNotificationRegistered;
	}

	public boolean isGetStatusRequested()
	{
		return this.getStatusRequested;
	}

	public void setGetStatusRequested(boolean getStatusRequested)
	{
		this.getStatusRequested = getStatusRequested;
	}

	public int getReconnectCount()
	{
		return this.reconnectCount;
	}

	public void setReconnectCount(int reconnectCount)
	{
		this.reconnectCount = reconnectCount;
	}

	public boolean isConnected()
	{
		// The adapter-wide GATT profile state is checked alongside the client; it is not specific
		// to this device.
		return this.mGATTClient != null && manager.getBluetoothAdapter().getProfileConnectionState(BluetoothGatt.GATT) == BluetoothProfile.STATE_CONNECTED;
	}

	public void connect(boolean bForce)
	{
		// Each attempt starts from a fresh client; the old one is closed rather than reused.
		if (this.mGATTClient != null)
		{
			this.mGATTClient.close();
			this.mGATTClient = null;
		}

		try
		{
			this.disconnectRequested = false;

			if(!isConnected())
			{
				// Five attempts are allowed. With reconnectCount at 0 through 4 a connection is
				// started; at 5 the socket goes to sleeping until something resets the count.
				if(this.reconnectCount < BLESocket.MAX_RETRY)
				{
					setCommunicationState(_communication_state.waiting_connect);
					this.reconnectCount++;

					if (this.device != null)
					{
						// We want to directly connect to the device, so we are setting the autoConnect parameter to false.
						this.mGATTClient = this.device.connectGatt(this.manager, false, this);
					}
				}
				else
				{
					setCommunicationState(_communication_state.sleeping);
				}
			}
			else
			{
				manager.setConnectedDevice(this.device);

				if (bForce && (reconnectCount < MAX_RETRY))
				{
					reconnectCount ++;
					setCommunicationState(_communication_state.waiting_connect); // Waiting connection.

					this.mGATTClient = this.device.connectGatt(this.manager, false, this);
				}

				if (connectRequested)
				{
					Intent lIntent = new Intent(BLEManager.kBLEConnectedNotification);
					lIntent.putExtra(BLEManager.PARAM_DEVICE_ID, this.getId());
					manager.sendBroadcast(lIntent);
				}
			}
		}
		catch (Exception exc)
		{
			android.util.Log.e(TAG, "Unable to connect to device.");
		}
	}

	public String getId()
	{
		return this.device_id;
	}

	public String getMAC()
	{
		String mac = null;

		if (this.device != null)
		{
			mac = this.device.getAddress();
		}

		return mac;
	}

	public _communication_state getCommunicationState()
	{
		return this.communicationState;
	}

	public synchronized void setCommunicationState(_communication_state state)
	{
		this.communicationState = state;
	}

	// GETTERS/SETTERS -----------------------------------------------------------------------------
	public UUID getServiceRequestedId()
	{
		return this.serviceRequestedId;
	}

	public void setServiceRequestedId(UUID serviceRequestedId)
	{
		this.serviceRequestedId = serviceRequestedId;
	}

	public UUID getReadCharacteristicId()
	{
		return this.readCharacteristicId;
	}

	public void setReadCharacteristicId(UUID readCharacteristicId)
	{
		this.readCharacteristicId = readCharacteristicId;
	}

	public UUID getWriteCharacteristicId()
	{
		return this.writeCharacteristicId;
	}

	public void setWriteCharacteristicId(UUID writeCharacteristicId)
	{
		this.writeCharacteristicId = writeCharacteristicId;
	}

	public UUID getStatusCharacteristicId()
	{
		return this.statusCharacteristicId;
	}

	public void setStatusCharacteristicId(UUID statusCharacteristicId)
	{
		this.statusCharacteristicId = statusCharacteristicId;
	}

	public UUID getReadDescriptorId()
	{
		return this.readDescriptorId;
	}

	public void setReadDescriptorId(UUID readDescriptorId)
	{
		this.readDescriptorId = readDescriptorId;
	}

	public UUID getStatusDescriptorId()
	{
		return this.statusDescriptorId;
	}

	public void setStatusDescriptorId(UUID statusDescriptorId)
	{
		this.statusDescriptorId = statusDescriptorId;
	}

	public BluetoothGattCharacteristic getReadCharacteristic()
	{
		return this.readCharacteristic;
	}

	public void setReadCharacteristic(BluetoothGattCharacteristic readCharacteristic)
	{
		this.readCharacteristic = readCharacteristic;
	}

	public BluetoothGattCharacteristic getWriteCharacteristic()
	{
		return this.writeCharacteristic;
	}

	public void setWriteCharacteristic(BluetoothGattCharacteristic writeCharacteristic)
	{
		this.writeCharacteristic = writeCharacteristic;
	}

	public BluetoothGattCharacteristic getStatusCharacteristic()
	{
		return this.statusCharacteristic;
	}

	public void setStatusCharacteristic(BluetoothGattCharacteristic statusCharacteristic)
	{
		this.statusCharacteristic = statusCharacteristic;
	}

	public BLEMessage getDataToSend()
	{
		return this.dataToSend;
	}

	/**
	 * Replaces any pending message, so a new request discards the chunks of the previous one.
	 */
	public void setByteToSend(byte[] byteToSend)
	{
		dataToSend = new BLEMessage(byteToSend);
	}

	public void setDataToSend(BLEMessage dataToSend)
	{
		this.dataToSend = dataToSend;
	}

	public BLEMessage getDataReceived()
	{
		return this.dataReceived;
	}

	public void addDataReceived(byte[] byteReceived)
	{
		dataReceived.addChunk(byteReceived);
	}

	public BluetoothGatt getmGATTClient()
	{
		return this.mGATTClient;
	}

	public void setmGATTClient(BluetoothGatt mGATTClient)
	{
		this.mGATTClient = mGATTClient;
	}

	// COMMANDS ------------------------------------------------------------------------------------
	private void getStatus()
	{
		BluetoothGattService service;

		// Set before any early return, so the read is replayed from onDescriptorWrite once the
		// forced reconnect finishes setting up notifications.
		this.getStatusRequested = true;

		if (this.statusCharacteristic == null)
		{
			if (this.mGATTClient == null)
			{
				connect(true);
				return;
			}

			service = this.mGATTClient.getService(this.getServiceRequestedId());
			if (service == null)
			{
				connect(true);
				return;
			}

			this.statusCharacteristic = service.getCharacteristic(this.getStatusCharacteristicId());
		}

		if (this.statusCharacteristic != null)
		{
			this.mGATTClient.readCharacteristic(this.statusCharacteristic);
		}
		else
		{
			this.requestClose();
		}
	}

	/**
	 * Writes one chunk to the write characteristic, resolving it lazily from the requested
	 * service. A null chunk asks the manager to close the socket thread.
	 */
	private void send(byte[] bytes) {
		if(bytes == null)
		{
			this.requestClose();
			return;
		}

		BluetoothGattService service;

		if (this.writeCharacteristic == null)
		{
			if (this.mGATTClient == null)
			{
				// Rewinds the message so the reconnect resends it from the first chunk.
				this.dataToSend.resetChunkOffset();
				connect(true);
				return;
			}

			service = this.mGATTClient.getService(this.getServiceRequestedId());
			if (service == null)
			{
				this.dataToSend.resetChunkOffset();
				connect(true);
				return;
			}

			this.writeCharacteristic = service.getCharacteristic(this.getWriteCharacteristicId());
		}

		if (this.writeCharacteristic != null)
		{
			if (this.mGATTClient == null)
			{
				connect(true);
			}
			else
			{
				this.writeCharacteristic.setValue(bytes);
				this.mGATTClient.writeCharacteristic(this.writeCharacteristic);
			}
		}
		else
		{
			this.requestClose();
		}
	}

	/**
	 * When connected, the status is read at once; otherwise the flag makes the setup in
	 * onDescriptorWrite issue the read.
	 */
	public void requestStatus()
	{
		this.getStatusRequested = true;

		if (manager.isTargetAlreadyConnected() || isConnected())
		{
			this.getStatus();
		}
		else
		{
			this.connect(false);
		}
	}

	public void requestConnect()
	{
		this.connectRequested = true;

		this.connect(false);
	}

	/**
	 * Same pattern as requestStatus: send now if connected, else the pending flag replays sendData
	 * after setup.
	 */
	public void requestSend(byte[] bytesToSend)
	{
		this.sendRequested = true;
		this.setByteToSend(bytesToSend);
		if (manager.isTargetAlreadyConnected() || isConnected())
		{
			this.sendData();
		}
		else
		{
			this.connect(false);
		}
	}

	/**
	 * Sends the next chunk of the pending message, first switching the state to sending when one
	 * exists.
	 */
	private void sendData()
	{
		// We check the current state of the connection. If we are connneted, prepare for sending, if not simply close the socket.
		synchronized(this)
		{
			if(dataToSend != null)
			{
				// Change state to sending
				setCommunicationState(_communication_state.sending);
			}
		}
		if(communicationState == _communication_state.sending)
		{
			this.send(dataToSend.getNextChunk());
		}
		else if(dataToSend != null)
		{
			this.requestClose();
		}
	}

	/**
	 * Two-byte control frames, each 0xE1 followed by a code; codes 0x01 and 0x04 are also the
	 * commands acted on in onCharacteristicChanged.
	 */
	public void sendBLEAck()
	{
		byte[] ack = {BLEMessage._command_header, BLEMessage._command_ack};
		this.send(ack);
	}

	public void sendBLENAck()
	{
		byte[] nAck = {BLEMessage._command_header, BLEMessage._command_noack};
		this.send(nAck);
	}

	public void sendBLENext()
	{
		byte[] next = {BLEMessage._command_header, BLEMessage._command_next};
		this.send(next);
	}


 	/**
 	 * Clears every pending request flag, so a later STATE_DISCONNECTED ends in teardown rather
 	 * than retry. The client is only disconnected, not closed; closeGATT does that.
 	 */
 	public void disconnect()
 	{
		this.reconnectCount = 0;
 		synchronized (this)
 		{
 			communicationState = _communication_state.sleeping;
 			dataToSend = null;
 			this.connectRequested = false;
 			this.sendRequested = false;
 			this.getStatusRequested = false;
 			this.disconnectRequested = true;

 			if (this.mGATTClient != null)
 			{
 				if (isConnected())
 					this.mGATTClient.disconnect();
 			}
 		}
 	}

	public void close()
	{
		this.disconnect();
		// Only when manager.actionRequested is ACTION_DISCONNECT is the disconnect broadcast and
		// the manager's target cleared.
		this.closeGATT(manager.actionRequested == BLEManager.ACTION_DISCONNECT);
	}

	private void requestClose()
	{
		manager.killSocketThread();
	}

	private void closeGATT()
	{
		if (this.mGATTClient != null)
		{
			this.mGATTClient.close();
			this.mGATTClient = null;
		}
	}

	/**
	 * With bSignal false this only closes the client; true also clears the manager's target and
	 * resets its action to ACTION_NONE.
	 */
	private void closeGATT(Boolean bSignal)
	{
		this.closeGATT();

		if (bSignal)
		{
			Intent lIntent = new Intent(BLEManager.kBLEDisconnectedNotification);
			lIntent.putExtra(BLEManager.PARAM_DEVICE_ID, this.getId());
			lIntent.putExtra(BLEManager.PARAM_DEVICE_MAC, this.getMAC());
			manager.sendBroadcast(lIntent);

			manager.targetedDevice = null;
			manager.targetedDeviceId = "";
			manager.actionRequested = BLEManager.ACTION_NONE;
		}
	}

	/***********************
	 * GATT Client methods *
	 ***********************/
	@Override
	public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState)
	{
		// checking whether the GATT server is available.
		if (gatt != null)
		{
			// The client from the callback is adopted, since the getmGATTClient() check below and
			// discovery use the stored field.
			this.mGATTClient = gatt;
		}

		synchronized(this)
		{
			// A GATT server is available
			if (newState == BluetoothProfile.STATE_CONNECTED)
			{
				if (this.getmGATTClient() == null)
				{
					connect(true);
				}
				else
				{
					// A connected state with this failure status is treated as a failed attempt
					// and retried instead of discovering services.
					if (status == BluetoothGatt.GATT_FAILURE || status == 133)
					{
						this.retry();
						return;
					}

					// Attempts to discover services after successful connection.
					this.getmGATTClient().discoverServices();
					// Reset only once discovery has started, so failed attempts keep counting
					// toward MAX_RETRY.
					this.reconnectCount = 0;
				}
			}
			// The ACL connection is terminated.
			else if (newState == BluetoothProfile.STATE_DISCONNECTED)
			{
				manager.setConnectedDevice(null); // Indicate that the Bluetooth AC Layer connection is not available anymore
				// A pending request means the drop interrupted work, so retry re-broadcasts it;
				// otherwise the socket is torn down.
				if ((this.getStatusRequested == true) || (this.sendRequested == true) || (this.connectRequested == true))
				{
					this.retry();
				}
				else
				{
					// We disconnect here!
					this.disconnect();
					this.closeGATT();
					this.requestClose();
				}
			}
		}
	}

	/**
	 * Only the requested service is used. Read and status must be readable, write needs no
	 * property check, and all three are required before notifications are enabled.
	 */
	@Override
	public void onServicesDiscovered(final BluetoothGatt gatt, final int status)
	{
		// If any error has occured (service discovery).
		if (status != BluetoothGatt.GATT_FAILURE)
		{
			// Retrieve the peripheral available services
			boolean sUUIDFound = false;
			List<BluetoothGattCharacteristic> lCharacteristics;

			List<BluetoothGattService> gattServices = this.getmGATTClient().getServices();
			for (BluetoothGattService service : gattServices)
			{
				// /!\ Here, I am convinced that if a service is not the expected one,
				// we are doing nothing else than loosing time ...
				// I think that this part should be totally removed.
				// Could be enough to try to correctly write on the read characteristic
				// characteristic and then to directly get the response from the same characteristic.
				if (service.getUuid().equals(this.getServiceRequestedId()))
				{
					sUUIDFound = true;

					// Retrieve all the characteristics available for this service
					lCharacteristics = service.getCharacteristics();
					for (BluetoothGattCharacteristic charac : lCharacteristics)
					{
						if(charac.getUuid().equals(this.getReadCharacteristicId()))
						{
							// We assign the characteristics
							int properties = charac.getProperties();
							if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ)
							{
								this.setReadCharacteristic(charac);
							}
						}

						if(charac.getUuid().equals(this.getStatusCharacteristicId()))
						{
							// We assign the characteristics
							int properties = charac.getProperties();
							if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ)
							{
								this.setStatusCharacteristic(charac);
							}
						}

						if(charac.getUuid().equals(this.getWriteCharacteristicId()))
						{
							// We assign the characteristics
							this.setWriteCharacteristic(charac);
						}
					}

					if ((this.getReadCharacteristic() == null) ||
					(this.getStatusCharacteristic() == null) ||
					(this.getWriteCharacteristic() == null))
					{
						this.notifyError("At least one characterisic is missing.");
						this.requestClose(); // Not least ...
						return;
					}
					else
					{
						BluetoothGattDescriptor descriptor = this.getReadCharacteristic().getDescriptor(this.getReadDescriptorId());
						if (descriptor == null)
						{
							this.notifyError("Cannot get Read descriptor");
							this.requestClose(); // Not least ...
							return;
						}
						else
						{
							// Register Notification on read characteristic.
							this.getmGATTClient().setCharacteristicNotification(this.getReadCharacteristic(), true);

							// Write Descriptor
							descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

							// Android accepts one outstanding GATT operation at a time. The status
							// descriptor is therefore written only from onDescriptorWrite, after
							// this write completes, and the flag below is set false for that.
							boolean operationStarted = this.getmGATTClient().writeDescriptor(descriptor);
							if (operationStarted == false)
							{
								this.notifyError("Cannot register notification.");
								this.requestClose(); // Not least ...
								return;
							}
							else
							{
								// Wait for notification (onDescriptorWrite)
								this.setStatusNotificationRegistered(false);
							}
						}
					}
				}
			}
			// The requested service was not offered, so the whole connection is retried.
			if (sUUIDFound == false)
			{
				this.retry();
			}
		}
		else
		{
			// Only GATT_FAILURE is treated as a discovery error; other statuses go on to read the
			// service list.
			this.requestClose();
		}
	}

	/**
	 * Only status reads are handled, and the status argument is not checked. An empty value is not
	 * broadcast and leaves getStatusRequested set.
	 */
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
	{
		String byteReceived = null;
		Intent lIntent;

		if(characteristic.getUuid().equals(this.getStatusCharacteristicId()))
		{
			// Retrieve characteristic value
			byte[] bytes = characteristic.getValue();
			byteReceived = BLEMessage.getStringFromData(bytes); // retrieving data
			if((bytes != null) && (bytes.length > 0))
			{
				this.setGetStatusRequested(false); // If error or disconnection, pas problemo, event is lost. If connected, event sent only once.

				// We send the information to the upper layer
				lIntent = new Intent(BLEManager.kBLEStatusReadNotification);
				lIntent.putExtra(BLEManager.PARAM_DATA_RECEIVED, byteReceived);
				lIntent.putExtra(BLEManager.PARAM_DEVICE_ID, this.getId());
				manager.sendBroadcast(lIntent);
			}
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
	{
		// Nothing to do.
	}

	/**
	 * ---------------------------
	 *	Main function to couple
	 * ---------------------------
	 */
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
	{
		String byteReceived = null;
		byte[] bytes = null;
		Intent lIntent;

		// Any notification resets the retry counter, so MAX_RETRY only bounds consecutive failed
		// attempts.
		synchronized (this)
		{
			// Reset reconnect state variable
			reconnectCount = 0;

			if(characteristic.getUuid().equals(this.getReadCharacteristicId()))
			{
				// Retrieve characteristic value
				bytes = characteristic.getValue();

				if(bytes != null && bytes.length > 0)
				{
					this.addDataReceived(bytes); // = also checks validity

					// Operated in function of the state of the plugin
					switch (getCommunicationState())
					{
						case sending:
							// Here we dont care about expecting information if, we get the next CPT frame, or NAck.
							// Dont expect if it has been the receipt ack !!
							switch( getDataReceived().getCommand())
							{
								// The device asks for the next chunk, and sendData continues the
								// pending message.
								case BLEMessage._command_next:
									// Get the next
									sendData();
									break;
								// Message accepted: the socket stops sending and collects the
								// reply chunks.
								case BLEMessage._command_ack:
									// OK, here we go to the BLEdesign. that is to say we switch to receipt mode.
									lIntent = new Intent(BLEManager.kBLEOperationSuccessNotification);
									lIntent.putExtra(BLEManager.PARAM_DEVICE_ID, this.getId());
									manager.sendBroadcast(lIntent);

									setCommunicationState(_communication_state.receiving);
									break;
								// Any other command, including a NAck, is reported as a failure,
								// but the state stays sending.
								default:
									// Case NAck: Not sure what to do, since I could find specific hintss in the documentation.
									this.notifyError("Nack received");
									break;
							}
							// Cleared after each reply, so the next command is read from a fresh
							// buffer.
							getDataReceived().cleanData(); // Clean data received
							break;
						case receiving:
							// The buffer is not cleared in this state, so getDataHex below reads
							// what addDataReceived has gathered since the last cleanData.
							if(dataReceived.isEndChunk())
							{
								// This is the case where the socket receives an end frame.
								sendBLEAck();
								setCommunicationState(_communication_state.sleeping); // The socket has actually finished its communication.

								// We send the information to the upper layer
								lIntent = new Intent(BLEManager.kBLEDataReceivedNotification);
								lIntent.putExtra(BLEManager.PARAM_DATA_RECEIVED, this.getDataReceived().getDataHex());
								lIntent.putExtra(BLEManager.PARAM_DEVICE_ID, this.getId());
								manager.sendBroadcast(lIntent);

								// Send notification to abort handsfree.
								sendRequested = false;
								if (manager.isHandsFreeEnabled()) {
									int nAck = this.dataReceived.getApplicationAck();
									int nState = this.dataReceived.getApplicationState();

									// 0x00 reports success and 0xFF failure; any other value sends
									// neither, yet hands-free is still stopped.
									switch (nAck) {
										// Application Ack.
										case BLEMessage._app_ack_success:
											switch (nState) {
												default:
													manager.sendNotificationSuccess();
													break;
											}
											break;

										// unrecognized message error
										case BLEMessage._app_ack_failure:
											switch (nState) {
												default:
													manager.sendNotificationFailure();
													break;
											}
											break;
									}
									manager.stopHandsFree();
								}
							}
							else
							{
								// Get next chunk
								sendBLENext();
							}
							break;
					} // end of switch communicationState
				}
			}
			else if(characteristic.getUuid().equals(this.getStatusCharacteristicId()))
			{
				bytes = characteristic.getValue();
				byteReceived = BLEMessage.getStringFromData(bytes); // retrieving data
				if((bytes != null) && (bytes.length > 0))
				{
					this.setGetStatusRequested(false); // If error or disconnection, pas problemo, event is lost. If connected, event sent only once.

					// We send the information to the upper layer
					lIntent = new Intent(BLEManager.kBLEStatusUpdatedNotification);
					lIntent.putExtra(BLEManager.PARAM_DATA_RECEIVED, byteReceived);
					lIntent.putExtra(BLEManager.PARAM_DEVICE_ID, this.getId());
					manager.sendBroadcast(lIntent);
				}
			}
		}// end of synchronized Mutex
	}

	/**
	 * This is called twice during setup. The first call follows the read descriptor write and
	 * starts the status one. The second follows the status write, marks the socket connected and
	 * replays pending requests. The status argument is not checked.
	 */
	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
	{
		// Not used, except for the initialization of the Status notification.
		if(this.isStatusNotificationRegistered() == false)
		{
			BluetoothGattCharacteristic charac;

			charac = this.getStatusCharacteristic();
			if(charac == null)
			{
				this.notifyError("Status characteric lost");
				this.requestClose();
			}
			else
			{
				// Register Notification
				this.getmGATTClient().setCharacteristicNotification(charac, true);

				// Same descriptor UUID as the read side, looked up on the status characteristic.
				descriptor = charac.getDescriptor(this.getStatusDescriptorId());

				// Write Descriptor
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

				boolean operationStarted = this.getmGATTClient().writeDescriptor(descriptor);
				if(operationStarted == false)
				{
					this.notifyError("Cannot register to status characteristic");
					requestClose();
				}
				else
				{
					this.setStatusNotificationRegistered(true);
				}
			}
		}
		else
		{
			// Here the socket should be connected or connecting ...
			manager.setConnectedDevice(this.device);
			this.setCommunicationState(_communication_state.connected);

			if(this.getStatusRequested == true)
			{
				this.getStatus();
			}

			if(this.sendRequested == true)
			{
				this.sendData();
			}

			// Raise Event
			if(this.connectRequested == true)
			{
				Intent lIntent = new Intent(BLEManager.kBLEConnectedNotification);
				lIntent.putExtra(BLEManager.PARAM_DEVICE_ID, this.getId());
				manager.sendBroadcast(lIntent);

				// The connect event fires once; clearing the flag keeps later disconnects from
				// retrying a connect that already succeeded.
				this.reconnectCount = 0;
				this.connectRequested = false;
			}
		}
	}

	private void notifyError(String sMessage)
	{
		// Signal that the requested action has completed
		Intent lIntent = new Intent(BLEManager.kBLEOperationFailureNotification);
		lIntent.putExtra(BLEManager.PARAM_DEVICE_ID, this.getId());
		manager.sendBroadcast(lIntent);
	}

	/**
	 * Tears down the connection and re-broadcasts one pending request for the manager to handle.
	 * Send takes priority over status, then connect, and manager.retry counts these.
	 */
	public void retry()
	{
		// These are copied first because disconnect clears all three flags.
		boolean send = sendRequested;
		boolean getStatus = getStatusRequested;
		boolean connect = connectRequested;

		this.disconnect();
		this.closeGATT();

			if(send)
			{
				Intent lIntent = new Intent(BLEManager.kSendRequest);
				lIntent.putExtra(BLEManager.PARAM_DEVICE_ID, this.getId());
				lIntent.putExtra(BLEManager.PARAM_DATA, manager.getsendData());

				Boolean tmpHandsFree = manager.isHandsFreeEnabled();
				lIntent.putExtra(BLEManager.PARAM_HANDSFREE, tmpHandsFree);
				if (tmpHandsFree)
				{
					lIntent.putExtra(BLEManager.PARAM_HANDSFREE_MESSAGE, manager.gethandsfreemessages());
				}

				manager.retry++;
				manager.sendBroadcast(lIntent);
			}
			else if(getStatus)
			{
				Intent lIntent = new Intent(BLEManager.kGetStatusRequest);
				lIntent.putExtra(BLEManager.PARAM_DEVICE_ID, this.getId());
				manager.retry++;
				manager.sendBroadcast(lIntent);
			}
			else if(connect)
			{
				Intent lIntent = new Intent(BLEManager.kConnectRequest);
				lIntent.putExtra(BLEManager.PARAM_DEVICE_ID, this.getId());
				manager.retry++;
				manager.sendBroadcast(lIntent);
			}
	}
}
