package ru.inpas.opensdk;

/**
 * Stand-in for the Inpas open SDK's RefundMsg: a refund request.
 */
public class RefundMsg {

    public static class Request extends BaseRequest {

        public Request() {
            super(103);
        }

        public void setAmount(int amount) {
            params.putInt("amount", amount);
        }

        public int getAmount() {
            return params.getInt("amount");
        }

        public void setOrgAmount(int orgAmount) {
            params.putInt("originalAmount", orgAmount);
        }

        public int getOrgAmount() {
            return params.getInt("originalAmount");
        }

        public void setCurrency(String currency) {
            params.putString("currencyCode", currency);
        }

        public void setAuthCode(String authCode) {
            params.putString("authCode", authCode);
        }

        public void setOrgRefNo(String orgRefNo) {
            params.putString("orgRefNo", orgRefNo);
        }

        public String getOrgRefNo() {
            return params.getString("orgRefNo");
        }

        public void setPhoneNumber(String phoneNumber) {
            params.putString("phoneNumber", phoneNumber);
        }

        public String getPhoneNumber() {
            return params.getString("phoneNumber");
        }

        public void setMailAddress(String mailAddress) {
            params.putString("mailAddress", mailAddress);
        }

        public String getMailAddress() {
            return params.getString("mailAddress");
        }
    }
}
