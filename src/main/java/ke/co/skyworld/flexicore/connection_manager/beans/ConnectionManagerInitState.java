/*
 * Holds the outcome of a connection manager initialization as a status plus a free-text
 * description, which defaults to the status's own text when only a status is given.
 */
package ke.co.skyworld.flexicore.connection_manager.beans;

import ke.co.skyworld.flexicore.connection_manager.utilities.enums.ConnectionManagerInitStatus;

public class ConnectionManagerInitState
{
    private ConnectionManagerInitStatus status;
    private String statusDescription;
    /**
     * Leaves both status and description null until the setters are called.
     */
    public ConnectionManagerInitState() {}
    
    public ConnectionManagerInitState(ConnectionManagerInitStatus status)
    {
        this.status = status;
        // A null status throws NullPointerException here, because value() is called on it.
        statusDescription = status.value();
    }

	public ConnectionManagerInitState(ConnectionManagerInitStatus status, String statusDescription) 
	{
		this.status = status;
		this.statusDescription = statusDescription;
	}

	public ConnectionManagerInitStatus getStatus() 
	{
		return status;
	}

	public String getStatusDescription() 
	{
		return statusDescription;
	}

	public void setStatus(ConnectionManagerInitStatus status) {
		this.status = status;
	}

	public void setStatusDescription(String statusDescription) {
		this.statusDescription = statusDescription;
	}
    
    
}
