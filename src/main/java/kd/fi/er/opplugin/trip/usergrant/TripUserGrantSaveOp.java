/*
 * Handles saving of trip user grants. Before the transaction it stamps each entity with the login
 * IP, the current time, the client and status B. It then validates the entities with
 * TripUserGrantValidator. After the transaction ends, it passes the saved entities to
 * TripUserGrantUtils.syncData on an ER_TRIP_TASK thread.
 */
package kd.fi.er.opplugin.trip.usergrant;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.fi.er.business.utils.TripUserGrantUtils;
import kd.fi.er.validator.trip.usergrant.TripUserGrantValidator;

public class TripUserGrantSaveOp extends AbstractOperationServicePlugIn
{
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are loaded with the entities. grantip, granttime, grantmodel and billstatus
        // are written in beforeExecuteOperationTransaction.
        List<String> fieldKeys = e.getFieldKeys();
        //赋号ip
        fieldKeys.add("grantip");
        //赋号时间
        fieldKeys.add("granttime");
        //赋号人
        fieldKeys.add("grant");
        //赋号终端
        fieldKeys.add("grantmodel");
        //同步员工的服务商
        fieldKeys.add("grantservers");
        //同步员工的number
        fieldKeys.add("grantuserno");
        //单据状态
        fieldKeys.add("billstatus");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e)
    {
        RequestContext context = RequestContext.get();
        String loginIP = context.getLoginIP();
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities)
        {
            // All entities in one batch get the same IP and client, but each takes its own new
            // Date.
            dataEntity.set("grantip", loginIP);
            dataEntity.set("granttime", new Date());
            dataEntity.set("grantmodel", context.getClient());
            // Status B is set on every saved entity, whatever status it had before.
            dataEntity.set("billstatus", "B");
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e)
    {
        e.addValidator(new TripUserGrantValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e)
    {
        // The sync is handed to ThreadService together with the current RequestContext, so it runs
        // with this request's context after the transaction has ended.
        ThreadService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                DynamicObject[] dataEntities = e.getDataEntities();
                // All saved entities are passed as one list; the last two arguments are null.
                TripUserGrantUtils.syncData(Arrays.asList(dataEntities), null, null);
            }
        }, TaskType.ER_TRIP_TASK, RequestContext.get());
    }
}
