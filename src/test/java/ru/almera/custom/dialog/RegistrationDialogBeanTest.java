package ru.almera.custom.dialog;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;
import javax.faces.validator.Validator;
import javax.imageio.ImageIO;
import javax.servlet.http.Part;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.BillingServer;
import ru.seltevo.common.model.IdTitle;

/**
 * Drives the bean as the host does: the kernel's @PostConstruct hands in the billing services.
 */
class RegistrationDialogBeanTest {

   private RegistrationDialogBean bean;
   private boolean checkPassport = true;

   @BeforeEach
   void setUp() {
      bean = spy(new RegistrationDialogBean());
      bean.postConstruct();
   }

   /** Runs a validator on a fresh input; gives its message, or null when the value passes. */
   private String check(Validator<Object> validator, Object value) throws Exception {
      FacesContext context = mock(FacesContext.class, RETURNS_DEEP_STUBS);
      UIInput box = mock(UIInput.class);
      when(box.getValue()).thenReturn(checkPassport);
      when(context.getViewRoot().findComponent("notificationReadForm:checkPassport")).thenReturn(box);
      UIInput input = mock(UIInput.class);
      when(input.getClientId(context)).thenReturn("field");
      validator.validate(context, input, value);
      ArgumentCaptor<FacesMessage> message = ArgumentCaptor.forClass(FacesMessage.class);
      verify(context, atMost(1)).addMessage(eq("field"), message.capture());
      verify(input, times(message.getAllValues().size())).setValid(false);
      return message.getAllValues().isEmpty() ? null : message.getValue().getSummary();
   }

   private static String date(LocalDate date) {
      return date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
   }

   @Test
   void findContractPicksTheStepByTheReply() throws Exception {
      bean.setContractTitle("Нет такого");
      bean.findContract();
      assertEquals("Договор \"Нет такого\" не найден", bean.getFindError());
      assertEquals(0, bean.getStep());

      bean.setContractTitle("А-1001");
      bean.findContract();
      assertEquals(1, bean.getStep());
      assertEquals(List.of("Интернет 100", "Интернет 300", "Интернет 500 + ТВ"),
         bean.getTariffList().stream().map(IdTitle::getTitle).collect(Collectors.toList()));

      bean.setContractTitle("Б-2001");
      bean.findContract();
      assertEquals(2, bean.getStep());
      assertTrue(bean.isTariffError());
   }

   @Test
   void validatorsRefuseWithTheBeansMessages() throws Exception {
      assertEquals("Не заполнено поле \"Имя\"", check(bean::validateName, ""));
      assertEquals("Cодержит латинские буквы ", check(bean::validateManager, "Petrov"));
      assertNull(check(bean::validateLastName, "Иванов-Петров"));

      assertEquals("Телефон должен начинаться с 7", check(bean::validatePhone, "89001234567"));
      assertEquals("Телефон короче 11 цифр", check(bean::validatePhone, "7900123456"));
      assertEquals("В поле \"Телефон\" могут быть только цифры", check(bean::validatePhone, "+79001234567"));
      assertNull(check(bean::validatePhone, "79001234567"));

      assertNull(check(bean::validateEmail, ""));
      assertEquals("Содержит русские буквы ", check(bean::validateEmail, "иван@mail.ru"));
      assertEquals("Не содержит @", check(bean::validateEmail, "ivan.mail.ru"));
      assertNull(check(bean::validateEmail, "ivan@mail.ru"));

      String wrongBirth = "Неверно заполнено поле \"Дата рождения\"";
      assertEquals(wrongBirth, check(bean::validateBirthDate, date(LocalDate.now().minusYears(15))));
      assertEquals(wrongBirth, check(bean::validateBirthDate, date(LocalDate.now().minusYears(101))));
      assertNull(check(bean::validateBirthDate, date(LocalDate.now().minusYears(30))));

      assertEquals("Неверно заполнено поле \"Дата выдачи\"", check(bean::validateDocDate, date(LocalDate.now().plusYears(1))));
      assertNull(check(bean::validateDocDate, "03.04.2015"));

      assertEquals("Неверный формат поля \"MAC\"", check(bean::validateMAC, "aa:bb:cc:dd:ee:ff"));
      assertNull(check(bean::validateMAC, "AA:BB:CC:DD:EE:FF"));
      assertNull(check(bean::validateMAC, "aabbccddeeff"));

      assertEquals("Серия должна состоять из 4 цифр", check(bean::validateSer, "12a4"));
      assertNull(check(bean::validateSer, "1234"));
      assertEquals("Номер должен состоять из 6 цифр", check(bean::validateNum, "12345"));
      assertNull(check(bean::validateNum, "123456"));
      checkPassport = false;
      assertNull(check(bean::validateSer, "12"));
      assertNull(check(bean::validateNum, ""));
   }

   @Test
   void addressResolvesStreetThenHouse() throws Exception {
      bean.setSearchRegStreetData("Ле");
      bean.searchRegStreet();
      assertEquals(List.of(), bean.getSearchRegStreetResult());
      assertEquals("Не верно заполнено поле \"Улица\"", check(bean::validateRegFlat, ""));

      bean.setSearchRegStreetData("Ленина (Сам");
      bean.searchRegStreet();
      assertEquals(List.of("Ленина (Самара)"), bean.getSearchRegStreetResult());

      bean.inputSearchRegStreetResult("Ленина (Самара)");
      assertEquals(List.of(), bean.getSearchRegStreetResult());
      assertEquals(List.of("1", "2", "12", "12А"), bean.getSearchRegHouseResult());
      assertEquals("Не верно заполнено поле \"Дом\"", check(bean::validateRegFlat, ""));

      bean.setSearchRegHouseData("12");
      bean.searchRegHouse();
      assertEquals(List.of("12", "12А"), bean.getSearchRegHouseResult());
      bean.inputSearchRegHouseResult("12А");
      assertNull(check(bean::validateRegFlat, ""));
   }

   @Test
   void listParameterItemsAreSortedAndLoadedOnce() throws Exception {
      List<String> titles = bean.getContractParameterListItemList(2).stream().map(IdTitle::getTitle).collect(Collectors.toList());
      assertEquals(List.of("Базовый", "Без ТВ", "Детский", "Расширенный"), titles);
      assertSame(bean.getContractParameterListItemList(2), bean.getContractParameterListItemList(2));
   }

   private static Part jpegPart(String name, int width, int height) throws Exception {
      ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
      ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR), "jpg", jpeg);
      Part part = mock(Part.class);
      when(part.getSubmittedFileName()).thenReturn(name);
      when(part.getInputStream()).thenReturn(new ByteArrayInputStream(jpeg.toByteArray()));
      return part;
   }

   @Test
   void registrationSendsFieldsAddressesExtrasAndPhotos() throws Exception {
      bean.setContractTitle("А-1002");
      bean.setName("Иван");
      bean.setSearchConStreetData("Мира");
      bean.searchConStreet();
      bean.inputSearchConStreetResult("Мира (Самара)");
      bean.inputSearchConHouseResult("14");
      bean.add("KEY", "значение");
      bean.setPhotoDocument1(jpegPart("passport.jpg", 800, 600));
      bean.setPhotoDocument3(jpegPart("page2.jpg", 300, 900));

      bean.registration();

      BillingServer.Registration sent = BillingServer.getInstance().registered(102);
      assertEquals("Иван", sent.fields.get("name"));
      assertEquals("4", sent.fields.get("conStreetId"));
      assertEquals("402", sent.fields.get("conHouseId"));
      assertEquals("", sent.fields.get("regStreetId"));
      assertEquals("значение", sent.fields.get("param_KEY"));
      assertEquals(List.of("passport.jpg", "page2.jpg"), sent.fileNames);
      for (int i = 0; i < 2; i++) {
         BufferedImage photo = ImageIO.read(new ByteArrayInputStream(sent.files.get(i)));
         assertEquals(1280, photo.getWidth());
         assertEquals(720, photo.getHeight());
         assertEquals(sent.files.get(i).length, sent.fileTypeIds.get(i));
      }
      assertTrue(bean.getResultText().startsWith("Договор А-1002\n"));
      assertTrue(bean.getResultText().contains("name: Иван\n"));
   }

   @Test
   void exportSendsTheRegisteredContractsCard() throws Exception {
      doNothing().when(bean).writeToOutput(any(), any(), anyBoolean());
      assertThrows(BGException.class, bean::exportContractCard);

      bean.setContractTitle("А-1001");
      bean.setLastName("Сидоров");
      bean.registration();
      bean.exportContractCard();

      ArgumentCaptor<DataHandler> card = ArgumentCaptor.forClass(DataHandler.class);
      verify(bean).writeToOutput(card.capture(), eq("card_contract.pdf"), eq(false));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      card.getValue().writeTo(out);
      String text = out.toString(StandardCharsets.UTF_8);
      assertTrue(text.contains("Договор А-1001\n"));
      assertTrue(text.contains("lastName: Сидоров\n"));
   }
}
