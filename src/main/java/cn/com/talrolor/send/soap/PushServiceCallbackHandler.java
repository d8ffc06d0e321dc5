package cn.com.talrolor.send.soap;

/**
 *  PushServiceCallbackHandler Callback class, Users can extend this class and implement
 *  their own receiveResult and receiveError methods.
 */
public abstract class PushServiceCallbackHandler {
    /**
     * Opaque context given at construction and handed back by getClientData; this class never
     * reads it.
     */
    protected Object clientData;

    public PushServiceCallbackHandler(Object clientData) {
        this.clientData = clientData;
    }

    /**
     * Without client data, getClientData returns null.
     */
    public PushServiceCallbackHandler() {
        this.clientData = null;
    }

    /**
     * Get the client data
     */

    public Object getClientData() {
        return clientData;
    }

    /**
     * override this method for handling normal response from updateTask operation
     */
    public void receiveResultupdateTask(
            cn.com.talrolor.send.soap.PushServiceStub.UpdateTaskResponse result) {
    }

    /**
     * override this method for handling error response from updateTask operation
     */
    public void receiveErrorupdateTask(java.lang.Exception e) {
    }

    /**
     * override this method for handling normal response from sendMessage operation
     */
    public void receiveResultsendMessage(
            cn.com.talrolor.send.soap.PushServiceStub.SendMessageResponse result) {
    }

    /**
     * override this method for handling error response from sendMessage operation
     */
    public void receiveErrorsendMessage(java.lang.Exception e) {
    }

}
