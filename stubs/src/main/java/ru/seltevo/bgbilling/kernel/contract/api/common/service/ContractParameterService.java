/* Stand-in for the billing kernel's ContractParameterService interface (not served by any registry). */
package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;

public interface ContractParameterService {

   public List<ContractParameterListItem> contractParameterListItemList(int parameterTypeId) throws BGException;
}
