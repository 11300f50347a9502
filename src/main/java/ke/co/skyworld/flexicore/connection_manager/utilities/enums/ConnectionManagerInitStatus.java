/*
 * Lists the possible initialization outcomes, each carrying an upper-case text equal to its
 * constant name.
 */
package ke.co.skyworld.flexicore.connection_manager.utilities.enums;

public enum ConnectionManagerInitStatus 
{
    SUCCESS ("SUCCESS"), 
    INIT_NOT_CALLED ("INIT_NOT_CALLED"), 
    ERROR ("ERROR"),
    FAILED ("FAILED");
    
    private final String value;

    ConnectionManagerInitStatus(String value) {
        this.value = value;
    }

    /**
     * ConnectionManagerInitState uses this text as its default description.
     */
    public String value() {
        return value;
    }
    
    
    
}
