/*
 * Holds one row of the battery table. The list queries fill it through setters, the lookup by id
 * through the full constructor, and insert and update read it back through the getters. Dates stay
 * as the strings stored in the database.
 */
package info.selmevia.android.BatteryMonitor;

public class BatteryRecord {
	/**
	 * Fields are package-private, so code in this package can read and write them without the
	 * accessors.
	 */
	int id;
	long level;
	long temp;
	long voltage;
	long status;
	
	String tagText1;
	String tagText2;
	String tagNum1;
	String tagNum2;
	
	String name;
	String daysig;
	String createDate;
	String modifyDate;
	
	
	/**
	 * Leaves the numbers at 0 and the strings null; inserted as is, level, temp, voltage and
	 * status are stored as 0.
	 */
	public BatteryRecord() {
	}
	
	public long getLevel() {
		return level;
	}
	public long getStatus() {
		return status;
	}
	public long getTemp() {
		return temp;
	}
	public long getVoltage() {
		return voltage;
	}
	public String getCreateDate() {
		return createDate;
	}
	public String getDaysig() {
		return daysig;
	}
	public int getId() {
		return id;
	}
	public String getModifyDate() {
		return modifyDate;
	}
	public String getName() {
		return name;
	}
	public String getTagNum1() {
		return tagNum1;
	}
	public String getTagNum2() {
		return tagNum2;
	}
	public String getTagText1() {
		return tagText1;
	}
	public String getTagText2() {
		return tagText2;
	}
	public void setLevel(long level) {
		this.level = level;
	}
	public void setStatus(long status) {
		this.status = status;
	}
	public void setTemp(long temp) {
		this.temp = temp;
	}
	public void setVoltage(long voltage) {
		this.voltage = voltage;
	}
	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}
	public void setDaysig(String daysig) {
		this.daysig = daysig;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setModifyDate(String modifyDate) {
		this.modifyDate = modifyDate;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setTagNum1(String tagNum1) {
		this.tagNum1 = tagNum1;
	}
	public void setTagNum2(String tagNum2) {
		this.tagNum2 = tagNum2;
	}
	public void setTagText1(String tagText1) {
		this.tagText1 = tagText1;
	}
	public void setTagText2(String tagText2) {
		this.tagText2 = tagText2;
	}
	
	/**
	 * Parameters follow the table's column order. Neighbouring parameters share types, so swapped
	 * arguments still compile.
	 */
	public BatteryRecord(int id, long level, long temp, long voltage, long status,
			String tagText1, String tagText2, String tagNum1, String tagNum2,
			String name, String daysig, String createDate, String modifyDate) {

		this.id = id;
		this.level = level;
		this.temp = temp;
		this.voltage = voltage;
		this.status = status;
		
		this.tagText1 = tagText1;
		this.tagText2 = tagText2;
		this.tagNum1 = tagNum1;
		this.tagNum2 = tagNum2;
		
		this.name = name;
		this.daysig = daysig;
		this.createDate = createDate;
		this.modifyDate = modifyDate;
		
	}
	
}
