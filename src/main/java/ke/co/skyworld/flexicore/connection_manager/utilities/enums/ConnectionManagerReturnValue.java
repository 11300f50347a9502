/*
 * Names the possible results of a connection manager operation, each paired with matching
 * upper-case text.
 */
package ke.co.skyworld.flexicore.connection_manager.utilities.enums;

public enum ConnectionManagerReturnValue 
{
    
    SUCCESS ("SUCCESS"), 
    ERROR ("ERROR"), 
    UNKNOWN ("UNKNOWN");
    private String value;

    private ConnectionManagerReturnValue(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
