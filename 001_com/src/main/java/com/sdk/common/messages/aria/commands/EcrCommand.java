package com.sdk.common.messages.aria.commands;

import java.util.List;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
public class EcrCommand {

  /** Сумма операции */
  private Long amount;
  /** Валюта операции */
  private Integer currency;
  /** Тип операции */
  private int operation;
  /** Номер чека */
  private String receiptNum;
  /** RRN транзакции */
  private String rrn;
  /** Идентификатор мерчанта */
  private String merchantId;
  /** Локальная логика */
  private boolean isLocalLogic;
  /** Команды локальной логики */
  private List<String> commandsOfLocalLogic;
  /** Параметр ECR */
  private Integer ecrParam;
  /** Токен */
  private String token;
}
