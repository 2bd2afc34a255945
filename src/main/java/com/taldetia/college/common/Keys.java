/*
 * Shared key names; PostRequest compares request keys with Authorization, json and Delete through
 * name().
 */
package com.taldetia.college.common;

public enum Keys {
    PagePosition,PageStatus,ColorTheme,Authorization,FlashCard, lang, AutoPlay,
    UserInfo,SoundEffect,True,False,Position,Title,needBack,Learning,Test,Review,json,DailyVisited
    ,ShowNextSession , PlacementQuestion,showAnim,Url,PutRequest, Delete
}
