/* Stand-in for Mux's CustomerData (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.core.model;

/** Customer data of a view. A new instance holds empty player, video, view and custom data. */
public class CustomerData extends BaseQueryData {
    private CustomerPlayerData customerPlayerData = new CustomerPlayerData();
    private CustomerVideoData customerVideoData = new CustomerVideoData();
    private CustomerViewData customerViewData = new CustomerViewData();
    private CustomData customData = new CustomData();

    public CustomerPlayerData getCustomerPlayerData() {
        return customerPlayerData;
    }

    public void setCustomerPlayerData(CustomerPlayerData customerPlayerData) {
        this.customerPlayerData = customerPlayerData;
    }

    public CustomerVideoData getCustomerVideoData() {
        return customerVideoData;
    }

    public void setCustomerVideoData(CustomerVideoData customerVideoData) {
        this.customerVideoData = customerVideoData;
    }

    public CustomerViewData getCustomerViewData() {
        return customerViewData;
    }

    public void setCustomerViewData(CustomerViewData customerViewData) {
        this.customerViewData = customerViewData;
    }

    public CustomData getCustomData() {
        return customData;
    }

    public void setCustomData(CustomData customData) {
        this.customData = customData;
    }
}
