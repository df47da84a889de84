/*
 * Holds fourteen member profile fields as plain Strings, each with one getter and one setter that
 * store or return the value exactly as given, without checks or conversion. A new object has every
 * field null until its setter is called.
 */
package app.media;

public class MemberInfo {
	private String email;
	private String nickname;
	/**
	 * Birth year, height, weight and income are text too, so a value like "170" is stored as a
	 * string and any parsing or range check falls to the code that reads it.
	 */
	private String birthYear;
	private String region;
	private String job;
	private String hobby;
	private String height;
	private String weight;
	private String religion;
	private String smoking;
	private String drinking;
	private String education;
	private String income;
	private String house;
	
	/**
	 * Setters and getters are not grouped by field; each field still has exactly one of each.
	 */
	public void setReligion(String religion) {
		this.religion = religion;
	}
	public void setSmoking(String smoking) {
		this.smoking = smoking;
	}
	public String getEmail() {
		return email;
	}
	public String getNickname() {
		return nickname;
	}
	public String getDrinking() {
		return drinking;
	}
	public String getEducation() {
		return education;
	}
	public String getIncome() {
		return income;
	}
	public String getHouse() {
		return house;
	}
	public String getBirthYear() {
		return birthYear;
	}
	public String getRegion() {
		return region;
	}
	public String getJob() {
		return job;
	}
	public String getHobby() {
		return hobby;
	}
	public String getHeight() {
		return height;
	}
	public String getWeight() {
		return weight;
	}
	public String getReligion() {
		return religion;
	}
	public String getSmoking() {
		return smoking;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public void setDrinking(String drinking) {
		this.drinking = drinking;
	}
	public void setEducation(String education) {
		this.education = education;
	}
	public void setIncome(String income) {
		this.income = income;
	}
	public void setHouse(String house) {
		this.house = house;
	}
	public void setBirthYear(String birthYear) {
		this.birthYear = birthYear;
	}
	public void setRegion(String region) {
		this.region = region;
	}
	public void setJob(String job) {
		this.job = job;
	}
	public void setHobby(String hobby) {
		this.hobby = hobby;
	}
	public void setHeight(String height) {
		this.height = height;
	}
	public void setWeight(String weight) {
		this.weight = weight;
	}
}
