// The studio's settings. The stand-in writes the requesting subscription's id into the line below.
var configFenmero = {
"ID_SOTTOSCRIZIONE_FENMERO":"0",
"NOME_STUDIO":"Studio Esempio"
};
