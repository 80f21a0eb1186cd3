// Stand-in for the iBox.Pro payment SDK's LinkedCard: a card linked to the merchant account (the stand-in server links none).
package ibox.pro.sdk.external.entities;

public class LinkedCard {
}
