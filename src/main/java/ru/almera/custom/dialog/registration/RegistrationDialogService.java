package ru.almera.custom.dialog.registration;

import javax.activation.DataHandler;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Holder;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.MapHolder;
import ru.seltevo.common.model.Result;

@WebService
@XmlSeeAlso({ru.seltevo.common.model.IdTitle.class})
public interface RegistrationDialogService {

    public Result<IdTitle> getAddresStreet(String region, String filter);

    public Result<IdTitle> fillListByHouses(int streetId);

    public Result<IdTitle> findContract(String filter);

    // Each file comes as a comment name, file and attribute type id, in seven fixed slots. JAX-WS
    // treats Holder parameters as in/out.
    public Result<String> registrationContract(MapHolder<String, String> parameters,
        String commentName1, Holder<DataHandler> file1,
        Long attributeTypeId1,
        String commentName2, Holder<DataHandler> file2,
        Long attributeTypeId2,
        String commentName3, Holder<DataHandler> file3,
        Long attributeTypeId3,
        String commentName4, Holder<DataHandler> file4,
        Long attributeTypeId4,
        String commentName5, Holder<DataHandler> file5,
        Long attributeTypeId5,
        String commentName6, Holder<DataHandler> file6,
        Long attributeTypeId6,
        String commentName7, Holder<DataHandler> file7,
        Long attributeTypeId7);
}
