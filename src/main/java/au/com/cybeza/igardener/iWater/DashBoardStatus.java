/*
 * Holds one process-wide dashboard mode in a lazily created static instance. The first call to
 * shareDashBoardStatus fixes the initial type, and later calls return that same instance and
 * ignore their argument, so later changes must go through changeStatus.
 */
package au.com.cybeza.igardener.iWater;

public class DashBoardStatus {

    public DASHBOARD_STATUS status;
    public static DashBoardStatus dashBoardStatus = null;

    enum DASHBOARD_STATUS{
            NORMAL, ADDING,DOWNLOADING,DELETING,EDITING
    }

    public DashBoardStatus (DASHBOARD_STATUS dashboardStatus){
        status = dashboardStatus;
    }

    public static DashBoardStatus shareDashBoardStatus(DASHBOARD_STATUS type){

        if ((dashBoardStatus == null)){
            dashBoardStatus = new DashBoardStatus(type);
        }
        return dashBoardStatus;
    }

    public void changeStatus(DASHBOARD_STATUS status){
        this.status = status;
    }

    public DASHBOARD_STATUS get(){
        return status;
    }

}
