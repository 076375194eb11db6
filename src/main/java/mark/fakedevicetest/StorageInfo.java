package mark.fakedevicetest;

/**
 * What is known of the storage under test. proportionalEstimate makes the fake-capacity total
 * scale the used space by the share of the free space that could really be written.
 */
class StorageInfo {
    boolean proportionalEstimate = false;
}
