/*
 * Holds one rubric record as plain nullable fields, with getters, setters and three constructors.
 * Nothing in it reads or writes a database itself. Every field uses a wrapper type, so null can
 * stand for a value that is absent.
 */
package ru.brarevel.library.database;

public class Rubric {
    /**
     * Wrapper types such as Long and Boolean let each field be null as well as hold a value.
     */
    private Long id;
    private String title;
    private Boolean isHighlighted;

    private Integer orderNumber;
    private Integer coverVersion;

    private Integer backgroundColor;
    private Integer textColor;
    private Integer subTextColor;
    private Boolean buyAll;

    private Long sumPrices;

    /**
     * Leaves every field null; callers fill it through the setters.
     */
    public Rubric() {
    }

    public Integer getBackgroundColor() {
        return this.backgroundColor;
    }

    public Boolean getBuyAll() {
        return this.buyAll;
    }

    public Integer getCoverVersion() {
        return this.coverVersion;
    }

    public Long getId() {
        return this.id;
    }

    public Boolean getIsHighlighted() {
        return this.isHighlighted;
    }

    public Integer getOrderNumber() {
        return this.orderNumber;
    }

    public Integer getSubTextColor() {
        return this.subTextColor;
    }

    public Long getSumPrices() {
        return this.sumPrices;
    }

    public Integer getTextColor() {
        return this.textColor;
    }

    public String getTitle() {
        return this.title;
    }

    public void setBackgroundColor(Integer backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBuyAll(Boolean buyAll) {
        this.buyAll = buyAll;
    }

    public void setCoverVersion(Integer coverVersion) {
        this.coverVersion = coverVersion;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setIsHighlighted(Boolean isHighlighted) {
        this.isHighlighted = isHighlighted;
    }

    public void setOrderNumber(Integer orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setSubTextColor(Integer subTextColor) {
        this.subTextColor = subTextColor;
    }

    public void setSumPrices(Long sumPrices) {
        this.sumPrices = sumPrices;
    }

    public void setTextColor(Integer textColor) {
        this.textColor = textColor;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Sets only the id and leaves every other field null.
     */
    public Rubric(Long id) {
        this.id = id;
    }

    /**
     * Takes every field in declaration order, from id to sumPrices; adding a field means changing
     * this order and every call to this constructor.
     */
    public Rubric(Long id, String title, Boolean isHighlighted,
            Integer orderNumber, Integer coverVersion, Integer backgroundColor,
            Integer textColor, Integer subTextColor, Boolean buyAll,
            Long sumPrices) {
        this.id = id;
        this.title = title;
        this.isHighlighted = isHighlighted;
        this.orderNumber = orderNumber;
        this.coverVersion = coverVersion;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.subTextColor = subTextColor;
        this.buyAll = buyAll;
        this.sumPrices = sumPrices;
    }

}
