// Stand-in for the iBox.Pro payment SDK's PaymentProductItem: a product of the merchant account (the stand-in server has none).
package ibox.pro.sdk.external.entities;

public class PaymentProductItem {
}
