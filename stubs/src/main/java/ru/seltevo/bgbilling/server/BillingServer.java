/*
 * Stand-in for the billing server (not rebuilt): its registration dialog, contract card and contract
 * parameter services over the data file billing-data.txt beside it, one instance for the whole
 * server, registrations kept in memory. The card is plain text: the XSL renderer is not rebuilt.
 */
package ru.seltevo.bgbilling.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.xml.ws.Holder;

import ru.almera.custom.dialog.registration.RegistrationDialogService;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractCardService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.MapHolder;
import ru.seltevo.common.model.Result;

public class BillingServer implements RegistrationDialogService, ContractCardService, ContractParameterService {

   private static final BillingServer instance = new BillingServer();

   public static BillingServer getInstance() {
      return instance;
   }

   /**
    * A registered contract: its title, the form's fields and the attached files.
    */
   public static class Registration {
      public final String title;
      public final Map<String, String> fields;
      public final List<String> fileNames = new ArrayList<>();
      public final List<byte[]> files = new ArrayList<>();
      public final List<Long> fileSizes = new ArrayList<>();

      Registration(String title, Map<String, String> fields) {
         this.title = title;
         this.fields = new TreeMap<>(fields);
      }

      String text() {
         StringBuilder text = new StringBuilder("Договор " + title + "\n");
         fields.forEach((key, value) -> text.append(key).append(": ").append(value).append('\n'));
         for (int i = 0; i < files.size(); i++) {
            text.append("Файл: ").append(fileNames.get(i)).append(", ").append(files.get(i).length).append(" байт\n");
         }
         return text.toString();
      }
   }

   /** Rows of the data file, split at ';'; the first field names the kind of row. */
   private final List<String[]> rows = new ArrayList<>();
   private final Map<Integer, Registration> registrations = new ConcurrentHashMap<>();

   private BillingServer() {
      InputStream data = BillingServer.class.getResourceAsStream("/billing-data.txt");
      try (BufferedReader in = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8))) {
         in.lines().filter(line -> !line.isBlank() && !line.startsWith("#")).forEach(line -> rows.add(line.split(";")));
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   private List<String[]> rows(String kind) {
      return rows.stream().filter(row -> row[0].equals(kind)).collect(Collectors.toList());
   }

   private String[] contract(String title) {
      return rows("contract").stream().filter(row -> row[2].equals(title)).findFirst().orElse(null);
   }

   /**
    * An empty city matches all.
    */
   @Override
   public Result<IdTitle> getAddresStreet(String street, String city) {
      Result<IdTitle> result = new Result<>();
      for (String[] row : rows("street")) {
         if (row[2].toLowerCase().contains(street.toLowerCase()) && row[3].toLowerCase().contains(city.toLowerCase())) {
            result.getList().add(new IdTitle(Integer.parseInt(row[1]), row[2] + " (" + row[3] + ")"));
         }
      }
      return result;
   }

   @Override
   public Result<IdTitle> fillListByHouses(int streetId) {
      Result<IdTitle> result = new Result<>();
      for (String[] row : rows("house")) {
         if (Integer.parseInt(row[2]) == streetId) {
            result.getList().add(new IdTitle(Integer.parseInt(row[1]), row[3]));
         }
      }
      return result;
   }

   @Override
   public Result<IdTitle> findContract(String filter) {
      Result<IdTitle> result = new Result<>();
      String[] contract = contract(filter);
      if (contract == null) {
         return result.setAttribute("cid", -1).setAttribute("errorMsg", "Договор \"" + filter + "\" не найден");
      }
      result.setAttribute("cid", Integer.valueOf(contract[1])).setAttribute("fc", Byte.valueOf(contract[3]));
      if (contract[3].equals("0")) {
         rows("tariff").forEach(row -> result.getList().add(new IdTitle(Integer.parseInt(row[1]), row[2])));
      } else {
         result.setAttribute("tariffError", Boolean.valueOf(contract[4]));
      }
      return result;
   }

   @Override
   public Result<String> registrationContract(MapHolder<String, String> parameters,
      String fileName1, Holder<DataHandler> file1, Long size1,
      String fileName2, Holder<DataHandler> file2, Long size2,
      String fileName3, Holder<DataHandler> file3, Long size3,
      String fileName4, Holder<DataHandler> file4, Long size4,
      String fileName5, Holder<DataHandler> file5, Long size5,
      String fileName6, Holder<DataHandler> file6, Long size6,
      String fileName7, Holder<DataHandler> file7, Long size7) {
      Result<String> result = new Result<>();
      String title = parameters.getMap().get("contractTitle");
      String[] contract = contract(title);
      if (contract == null) {
         return result.setAttribute("contractText", "Договор \"" + title + "\" не найден");
      }
      Registration registration = new Registration(title, parameters.getMap());
      addFile(registration, fileName1, file1, size1);
      addFile(registration, fileName2, file2, size2);
      addFile(registration, fileName3, file3, size3);
      addFile(registration, fileName4, file4, size4);
      addFile(registration, fileName5, file5, size5);
      addFile(registration, fileName6, file6, size6);
      addFile(registration, fileName7, file7, size7);
      registrations.put(Integer.valueOf(contract[1]), registration);
      return result.setAttribute("cid", contract[1]).setAttribute("contractText", registration.text());
   }

   private void addFile(Registration registration, String name, Holder<DataHandler> file, Long size) {
      if (file == null || file.value == null) {
         return;
      }
      try (InputStream in = file.value.getInputStream()) {
         registration.files.add(in.readAllBytes());
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
      registration.fileNames.add(name);
      registration.fileSizes.add(size);
   }

   public Registration registered(int cid) {
      return registrations.get(cid);
   }

   @Override
   public void contractCardExport(int cid, String xslName, Holder<DataHandler> result) throws BGException {
      Registration registration = registrations.get(cid);
      if (registration == null) {
         throw new BGException("Договор с cid " + cid + " не зарегистрирован");
      }
      String card = "Карточка договора\n" + registration.text();
      result.value = new DataHandler(card.getBytes(StandardCharsets.UTF_8), "application/octet-stream");
   }

   @Override
   public List<ContractParameterListItem> contractParameterListItemList(int parameterTypeId) {
      List<ContractParameterListItem> result = new ArrayList<>();
      for (String[] row : rows("list")) {
         if (Integer.parseInt(row[1]) == parameterTypeId) {
            result.add(new ContractParameterListItem(Integer.parseInt(row[2]), row[3]));
         }
      }
      return result;
   }
}
