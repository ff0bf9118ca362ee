/*
 * Service run that polls transcoding tasks: when the attachment_huawei_obs_mpc parameter equals
 * "true" (case ignored), it selects every attachment with a non-empty mpctaskid and mpctaskstatus
 * 0 and queries each task through MpcFactory.
 */
package service;

import beans.parameter.Parameter;

import common.ServiceController;
import common.YosException;
import common.data.Row;
import common.data.Rows;

import utility.huawei.obs.mpc.MpcFactory;
import utility.huawei.obs.mpc.MpcFile;

public class HWOBSMPCTaskQuery extends ServiceController {

    @Override
    public void serviceRun() throws YosException {
        // Any value other than "true" in any letter case makes the run do nothing.
        if (Parameter.get("attachment_huawei_obs_mpc").
                equalsIgnoreCase("true")) {
            // 查询尚未完成的转码任务并逐个查询任务状态
            Rows rows = dbConnect
                    .runSqlQuery("select mpctaskid from sys_attachment where ifnull(mpctaskid,'') !='' and mpctaskstatus=0");
            for (Row row : rows) {
                String mpctaskid = row.getString("mpctaskid");
                // A new factory is built for every row rather than shared across the loop.
                MpcFactory mpcFactory = new MpcFactory();
                MpcFile mpcFile = mpcFactory.queryTranscodingTask(mpctaskid);
                // A null result skips the row and moves on to the next task.
                if (mpcFile != null) {
                    mpcFile.getObject();
                    mpcFile.getLocation();
                }
            }

        }
    }
}
