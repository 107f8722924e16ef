/*
 * Holds two RankingEntity results, deptRanking and areaRanking, each set and read on its own and
 * null until its setter runs.
 */
package com.lanvavex.shoppingguide.Community.customer.ranking;

public class RankRetdata {

    private RankingEntity deptRanking; //部门排名
    private RankingEntity areaRanking;

    public RankingEntity getDeptRanking() {
        return deptRanking;
    }

    public void setDeptRanking(RankingEntity deptRanking) {
        this.deptRanking = deptRanking;
    }

    public RankingEntity getAreaRanking() {
        return areaRanking;
    }

    public void setAreaRanking(RankingEntity areaRanking) {
        this.areaRanking = areaRanking;
    }
}
