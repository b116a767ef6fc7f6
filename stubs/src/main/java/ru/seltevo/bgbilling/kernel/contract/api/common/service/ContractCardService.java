/* Stand-in for the billing kernel's ContractCardService interface (not served by any registry). */
package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import javax.activation.DataHandler;
import javax.xml.ws.Holder;

import ru.seltevo.bgbilling.common.BGException;

public interface ContractCardService {

   public void contractCardExport(int cid, String xslName, Holder<DataHandler> result) throws BGException;
}
