/*
 * Holds a card's status and the date it last changed as plain strings, read and written through
 * getters and setters.
 */
package utility.iot.pojo;

public class sim_status {
	String cardStatus;
	String lastChangeDate;
	public String getCardStatus() {
		return cardStatus;
	}
	public void setCardStatus(String cardStatus) {
		this.cardStatus = cardStatus;
	}
	public String getLastChangeDate() {
		return lastChangeDate;
	}
	public void setLastChangeDate(String lastChangeDate) {
		this.lastChangeDate = lastChangeDate;
	}
}
