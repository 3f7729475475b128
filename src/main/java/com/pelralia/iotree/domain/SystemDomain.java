/*
 * Keeps one process-wide set of basic settings: two rule lists, several links, tips and titles,
 * and the fault type names. getInstance builds the instance on the first call and returns that
 * same instance after that. No code here resets it, so values any caller sets stay visible to all
 * later callers. Each setter replaces the stored reference, and each getter returns it unchanged,
 * with no copying or defaults.
 */
package com.pelralia.iotree.domain;

import java.util.List;

/**
 * 基础数据
 */
public class SystemDomain {

    private static final String TAG = "SystemDomain";
    private List<FilterCategoryAge> filterCategoryAgeList;
    private List<IntegralRule> integralRuleList;
    private String maintainLink;
    private String problemLink;
    private String mallLink;
    private String statementLink;
    private String faultTip;
    private String blueTip;
    /**
     * Public, but also reached through getFaultTypeList and setFaultTypeList; both ways use the
     * same field.
     */
    public List<String> faultTypeList;
    private String sageLink;
    private  String rankTitle;
    private String pmTitle;

    public String getPmTitle() {
		return pmTitle;
	}

	public void setPmTitle(String pmTitle) {
		this.pmTitle = pmTitle;
	}

	public String getRankTitle() {
		return rankTitle;
	}

	public void setRankTitle(String rankTitle) {
		this.rankTitle = rankTitle;
	}

	/**
	 * Declared after the title accessors; its own getter and setter come after
	 * getIntegralRuleList.
	 */
	private String filterOutLifeTip;

    private static SystemDomain instance;

    public static SystemDomain getInstance() {
        if (instance == null) {
            instance = new SystemDomain();
        }
        return instance;
    }

    /**
     * The list getters return the stored list itself, or null if it was never set, so changing a
     * returned list changes the shared settings.
     */
    public List<FilterCategoryAge> getFilterCategoryAgeList() {
        return filterCategoryAgeList;
    }

    public void setFilterCategoryAgeList(List<FilterCategoryAge> filterCategoryAgeList) {
        this.filterCategoryAgeList = filterCategoryAgeList;
    }

    public List<IntegralRule> getIntegralRuleList() {
        return integralRuleList;
    }

    public void setIntegralRuleList(List<IntegralRule> integralRuleList) {
        this.integralRuleList = integralRuleList;
    }

    public String getFilterOutLifeTip() {
        return filterOutLifeTip;
    }

    public void setFilterOutLifeTip(String filterOutLifeTip) {
        this.filterOutLifeTip = filterOutLifeTip;
    }

    public String getBlueTip() {
        return blueTip;
    }

    public void setBlueTip(String blueTip) {
        this.blueTip = blueTip;
    }

    public String getFaultTip() {
        return faultTip;
    }

    public void setFaultTip(String faultTip) {
        this.faultTip = faultTip;
    }

    public String getStatementLink() {
        return statementLink;
    }

    public void setStatementLink(String statementLink) {
        this.statementLink = statementLink;
    }

    public String getSageLink() {
        return sageLink;
    }

    public void setSageLink(String sageLink) {
        this.sageLink = sageLink;
    }

    public String getMaintainLink() {
        return maintainLink;
    }

    public void setMaintainLink(String maintainLink) {
        this.maintainLink = maintainLink;
    }

    public String getProblemLink() {
        return problemLink;
    }

    public void setProblemLink(String problemLink) {
        this.problemLink = problemLink;
    }

    public String getMallLink() {
        return mallLink;
    }

    public void setMallLink(String mallLink) {
        this.mallLink = mallLink;
    }

    public List<String> getFaultTypeList() {
        return faultTypeList;
    }

    public void setFaultTypeList(List<String> faultTypeList) {
        this.faultTypeList = faultTypeList;
    }

}
