// Stand-in for the iBox.Pro payment SDK's PaymentControllerListener: reader events, payment results and errors.
package ibox.pro.sdk.external;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public interface PaymentControllerListener {
    void onTransactionStarted(String operationID);

    void onFinished(PaymentResultContext paymentResult);

    void onError(PaymentController.PaymentError error, String errorMessage, int errorCode);

    void onReaderEvent(PaymentController.ReaderEvent event, Map<String, String> params);

    int onSelectApplication(List<String> apps);

    boolean onConfirmSchedule(List<Map.Entry<Date, Double>> schedule, double amount);

    boolean onScheduleCreationFailed(PaymentController.PaymentError error, String errorMessage, int errorCode);

    boolean onCancellationTimeout();

    void onPinRequest();

    void onPinEntered();

    void onAutoConfigUpdate(double progress);

    void onAutoConfigFinished(boolean success, String configJson, boolean configStored);

    void onBatteryState(double level);

    PaymentController.PaymentInputType onSelectInputType(List<PaymentController.PaymentInputType> availableInputTypes);

    void onSwitchedToCNP();

    void onSearchMifareCard(Hashtable<String, String> hash);

    void onVerifyMifareCard(boolean success);

    void onWriteMifareCard(boolean success);

    void onReadMifareCard(Hashtable<String, String> hash);

    void onOperateMifareCard(Hashtable<String, String> hash);

    void onTransferMifareData(String data);

    void onFinishMifareCard(boolean success);

    void onReturnPowerOnNFCResult(boolean success);

    void onReturnNFCApduResult(boolean success, String apduResult, int apduLength);

    void onReturnPowerOffNFCResult(boolean success);
}
