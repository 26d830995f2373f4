import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

/**
 * The Bluetooth scanner. This class searches nearby phones for the service
 * with the program's UUID and connects to the first service record found.
 * Alternatively if a connection is obtained the scanner will pipe the
 * incoming data to the receive variables within the main class.
 */
public final class BluetoothScanner implements Runnable, DiscoveryListener {
	
	/** Whether to listen for data from the receiver or not. */
	static volatile boolean receiving;
	/** The contents of any error from the receiver. */
	static String receiveError;
	
	// Used if data is being read from the connection.
	public static L2CAPConnection connection;
	
	// Used when searching for and connecting to devices.
	private static DiscoveryAgent agent;
	private static DiscoveryListener listener;
	/**
	 * These flags are set by discovery callbacks on a stack thread and polled by the worker
	 * thread, so they are volatile and checked again after every wake.
	 */
	private static volatile boolean inquiryDone, inquiryCancelled;
	private static volatile int searchId;
	private static volatile boolean searchDone, searchCancelled;
	/**
	 * Shared by every scanner; the callbacks fill them and mode 5 and 6 read them, so a service
	 * search must follow an inquiry in the same run.
	 */
	private static Vector discoveredDevices, serviceRecords;
	
	/** The mode that this object is operating in. */
	private int mode;
	
	/**
	 * Constructs a new BluetoothScanner.
	 * @param type The mode to run: 0 reads from the connection, 1 connects
	 *        through the main class, 3 runs an inquiry, 4 searches for
	 *        services, 5 connects to the first service record and 6 either
	 *        cancels or connects to the first service record.
	 */
	public BluetoothScanner(int type) {
		mode = type;
	}
		
	// Hide default constructor.
	private BluetoothScanner() {
		
		// Labels this object as the listener for search operations.
		mode = 2;
		
		// Each inquiry builds a new listener through this constructor, which empties devices and
		// records from any earlier inquiry.
		discoveredDevices = new Vector();
		serviceRecords = new Vector();
		
	}
	
	/**
	 * Constructs a scanner object that will read from the specified
	 * connection. The scanner also pipes the output to the main class.
	 * @param c The connection to read from.
	 */
	public BluetoothScanner(L2CAPConnection c) {
		mode = 0;
		connection = c;
	}
	
	
	/* Utility Methods */
	
	
	/**
	 * Creates an inquiry for surrounding Bluetooth devices.
	 * @return The status code of the search; 0 if the search was successful.
	 */
	private static int runInquiry() {
		
		LocalDevice localDevice;
		try {
			
			// Makes the local device not accessible from other devices.
			localDevice = LocalDevice.getLocalDevice();
			// Setting this before searching can fail and is reported as status 1, the same as any
			// other Bluetooth state error.
			localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
			
		} catch (BluetoothStateException ex) {
			GameMidlet.errorMessage = ex.toString();
			return 1;
		}
		
		agent = localDevice.getDiscoveryAgent();
		// Assigned before the inquiry starts so cancelInquiry can reach the running inquiry
		// through this field.
		listener = new BluetoothScanner();
		
		try {
			
			// Begins a search for all devices.
			synchronized (listener) {
				// The flag is reset while holding the lock; the callback's notify needs the same
				// lock, so it cannot be lost before wait() releases it.
				inquiryDone = false;
				agent.startInquiry(DiscoveryAgent.GIAC, listener);
				
				// Waits until the inquiry has been completed.
				while (!inquiryDone) {
					try {
						// Interrupts and early wakes only go round the loop again; the flag alone
						// ends the wait.
						listener.wait();
					} catch (InterruptedException ex) { }
				}
				
				// Exits if the search was cancelled.
				if (inquiryCancelled) {
					GameMidlet.errorMessage = null;
					// Status codes here: 0 success, 1 Bluetooth state error, 4 no phones found, 8
					// cancelled.
					return 8;
				}
			}
		} catch (BluetoothStateException ex) {
			GameMidlet.errorMessage = ex.toString();
			return 1;
		}
		
		// Exits if no devices were found.
		if (discoveredDevices.size() == 0) {
			GameMidlet.errorMessage = null;
			return 4;
		}
		
		GameMidlet.errorMessage = null;
		return 0;
	}
	
	/**
	 * Searches discovered devices for service records that match the
	 * program's service UUID.
	 * @return The status code of the search; 0 if the search was successful.
	 */
	private static int runServiceSearch() {
		
		// -1 means no search is running; cancelServiceSearch skips the cancel in that case.
		searchId = -1;
		
		try {
			
			// Searches for service records among all discovered devices.
			for (Enumeration e = discoveredDevices.elements();
					e.hasMoreElements(); ) {
				RemoteDevice device = (RemoteDevice) e.nextElement();
				synchronized (listener) {
					searchDone = false;
					// These attributes are fetched along with the defaults for each matching
					// record.
					int[] attributes =
							new int[] {0x0100, 0x0101, 0x0102};
					// The false flag marks this as a full 128-bit UUID rather than a short one.
					UUID[] uuids = new UUID[] {
							new UUID("a28d6d409f3a11ddad8b0800200c9a66",
							false)};
					// Devices are searched one at a time; a cancel ends the whole loop with status
					// 8, and otherwise every device is searched even after a match.
					searchId = agent.searchServices(attributes, uuids,
							device, listener);
					
					// Waits for this search to complete.
					while (!searchDone) {
						try {
							listener.wait();
						} catch (InterruptedException ex) { }
					}
					
					// Exits if the search was cancelled.
					if (searchCancelled) {
						GameMidlet.errorMessage = null;
						return 8;
					}
				}
			}
		} catch (BluetoothStateException ex) {
			GameMidlet.errorMessage = ex.toString();
			return 1;
		}
		
		// Exits if there were no matching service records.
		if (serviceRecords.size() == 0) {
			GameMidlet.errorMessage = null;
			// Status 5 means no device offered the service.
			return 5;
		}
		
		GameMidlet.errorMessage = null;
		return 0;
	}
	
	/** Cancels the current inquiry. */
	public static void cancelInquiry() {
		if (listener != null) {
			agent.cancelInquiry(listener);
		}
	}
	
	/** Cancels the current service record search. */
	public static void cancelServiceSearch() {
		if (searchId != -1) {
			agent.cancelServiceSearch(searchId);
		}
	}
	
	/**
	 * Attempts to connect to the specified service record.
	 * @param record The service record to connect to.
	 * @return The status code of the connection; 0 if the connection was
	 *         successful.
	 */
	private static int connect(ServiceRecord record) {
		
		L2CAPConnection c;
		try {
			// Opens a connection to the specified service record.
			String url = record.getConnectionURL(
					ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
			// Any open or cast failure returns 3 or 6 before the reader thread starts, so status 0
			// always means a reader is running.
			c = (L2CAPConnection) Connector.open(url);
			
			// Creates a BluetoothScanner to read from the connection.
			GameMidlet.linkReader = new BluetoothScanner(c);
			new Thread(GameMidlet.linkReader).start();
			
		} catch (IOException ex) {
			
			GameMidlet.errorMessage = "Connector.open: " + ex.toString();
			return 3;
		} catch (Exception ex) {
			GameMidlet.errorMessage = ex.toString();
			return 6;
		}
		
		GameMidlet.errorMessage = null;
		return 0;
	}
	
	
	/* Implementation */
	
	
	/**
	 * Implementation of DiscoveryListener.deviceDiscovered.
	 * @param device The discovered device.
	 * @param deviceClass The class of the device.
	 */
	public final void deviceDiscovered(RemoteDevice device,
			DeviceClass deviceClass) {
        
        // Only phones are kept, and a device reported twice is stored once.
        if (deviceClass.getMajorDeviceClass() ==
        	0x200 && !discoveredDevices.contains(device)) {
        	discoveredDevices.addElement(device);
        }
    }
    
	/**
	 * Implementation of DiscoveryListener.servicesDiscovered.
	 * @param transId The ID of the transaction that caused this method to
	 *        be called.
	 * @param serviceDescription The descriptions of the services found.
	 */
	public final void servicesDiscovered(int transId,
			ServiceRecord[] serviceDescription) {
		
		// Records within one batch are appended in reverse order; batches from different devices
		// keep the order they arrive in.
		for (int i = serviceDescription.length; --i >= 0; ) {
			serviceRecords.addElement(serviceDescription[i]);
		}
	}
    
    /**
     * Implementation of DiscoveryListener.inquiryCompleted
     * @param discType The way the inquiry ended.
     */
    public final void inquiryCompleted(int discType) {
		
		inquiryDone = true;
		// Only INQUIRY_TERMINATED counts as cancelled; an inquiry that ends in error is treated as
		// complete and then judged by the device count.
		inquiryCancelled = (discType == DiscoveryListener.INQUIRY_TERMINATED);
        
		// Wakes the thread waiting for the inquiry.
		synchronized (this) {
			notify();
		}
    }
    
    /**
     * Implementation of DiscoveryListener.serviceSearchCompleted
     * @param transId The ID of the completed search.
     * @param respCode The way the search ended.
     */
	public final void serviceSearchCompleted(int transId, int respCode) {
		
		// Sets the flag to indicate the completion of the search.
		searchId = -1;
		// searchId is cleared first so a late cancel does not target a finished search.
		searchDone = true;
		searchCancelled = (respCode ==
				DiscoveryListener.SERVICE_SEARCH_TERMINATED);
		
		// Wakes the thread waiting for the search.
			synchronized (this) {
				notify();
		}
	}

	
	/* Execution */
	
	
	/** Executes the current mode. */
	public final void run() {
		
		switch (mode) {
			
			// Reads data from the device connection.
			case 0: {
				
				receiving = true;
				
				try {
					
					while (true) {
					    
						// Each packet gets its own 9-byte buffer, so the next receive cannot change
						// the one handed on below.
						byte[] input = new byte[9];
						// Reads incoming data.
						connection.receive(input);
						
						// Pipes the incoming data to the main class.
						synchronized (GameMidlet.lock) {
							GameMidlet.pendingPacket = input;
						}
						synchronized (GameMidlet.pauseLock) {
							GameMidlet.pauseLock.notify();
					    }
					}
				} catch (IOException ex) {
					
					receiveError = ex.toString();
					
					synchronized (GameMidlet.pauseLock) {
						// Cleared inside the lock before notify so the woken thread sees that
						// reading has stopped.
						receiving = false;
						GameMidlet.pauseLock.notify();
					}
				}
			} break;
			
			// Connects through the main class and reports the result.
			case 1: {
				
				try {
					
					int callback = GameMidlet.setupBluetooth();
					
					// Checks if the connection was successful.
					synchronized (GameMidlet.canvas) {
						switch (callback) {
							
							case 0:
								GameMidlet.onConnected();
								break;
							
							default:
								GameMidlet.showOption(callback);
						}
					}
				} catch (Exception ex) {
					GameMidlet.errorMessage = ex.toString();
					GameMidlet.showOption(6);
				}
			} break;
			
			// Performs an inquiry for surrounding Bluetooth devices.
			case 3: {
				
				try {
					
					// Runs the inquiry.
					int callback = runInquiry();
					
					// Checks if the search found devices.
					synchronized (GameMidlet.canvas) {
						switch (callback) {
							
							case 0:
								GameMidlet.requestRestart();
								break;
							
							default:
								GameMidlet.showChoice(callback);
						}
					}
				} catch (Exception ex) {
					GameMidlet.errorMessage = ex.toString();
					GameMidlet.showOption(6);
				}
			} break;
			
			// Searches the previously discovered devices for the program's
			// service.
			case 4: {
				
				try {
					
					// Searches for the service.
					int callback = runServiceSearch();
					
					// Checks if the search found service records.
					synchronized (GameMidlet.canvas) {
						switch (callback) {
							
							case 0:
								GameMidlet.requestResume();
								break;
							
							default:
								GameMidlet.showSelection(callback);
						}
					}
				} catch (Exception ex) {
					GameMidlet.errorMessage = ex.toString();
					GameMidlet.showOption(6);
				}
			} break;
			
			// Attempts to connect to the first service record that was found
			// during the service search.
			case 5: {
				
				try {
					
					// Attempts to connect to the first service record that was
					// found.
					int callback = connect((ServiceRecord)
							serviceRecords.elementAt(0));
					
					// Checks if the connection was successful.
					synchronized (GameMidlet.canvas) {
						switch (callback) {
							
							case 0:
								GameMidlet.onConnected();
								break;
							
							default:
								GameMidlet.showOption(callback);
						}
					}
				} catch (Exception ex) {
					GameMidlet.errorMessage = ex.toString();
					GameMidlet.showOption(6);
				}
			} break;
			
			// Mode 6 honours a cancel requested while the search ran, and sets the phase to 4
			// whatever the outcome.
			case 6: {
				
				try {
					
					if (GameMidlet.cancelled) {
						GameMidlet.dropConnection();
					} else {
						// Attempts to connect to the first service record that
						// was found.
						connect((ServiceRecord) serviceRecords.elementAt(0));
					}
					
				} catch (Exception ex) {
					GameMidlet.errorMessage = ex.toString();
				}
				GameMidlet.mode = 4;
			} break;
		}	
	}
}
