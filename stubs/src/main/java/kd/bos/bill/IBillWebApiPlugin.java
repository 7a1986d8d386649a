/* Stand-in for the platform's web-API plug-in interface: the gateway hands a request body to doCustomService. */
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {

    ApiResult doCustomService(Map<String, Object> params);
}
