/* Stand-in for the HR base data application (hbss), reached by name through DispatchServiceHelper: the employee groups of an application, from the stand-in's entity hbss_empgroupapp. */
package kd.hrmp.hbss.mservice;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class IHBSSServiceImpl {

    public List<Long> getEmpgroupByAppNumber(String appNumber) {
        return QueryServiceHelper.query("hbss_empgroupapp", "empgroup", new QFilter[] {new QFilter("appnumber", "=", appNumber)})
                .stream().map(row -> row.getLong("empgroup")).distinct().collect(Collectors.toList());
    }
}
