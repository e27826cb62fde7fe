package callback;

/**
 * Answer of a device check (StarplayerApplication.checkBlueStacks, checkDeviceSupport).
 */
public interface DeviceCheckCallback {
	/**
	 * @param isAbnormal true for an emulator, a virtual machine or an unsupported device
	 */
	void onResult(boolean isAbnormal);
}
