package com.fensaro.services.communication.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensaro.services.communication.Servico;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Regras das filas e do repositorio de mensagens prioritarias em que o controlador se apoia: a
 * fila renomeada sobre outra (nome do servico remoto) e os IDs depois de um reinicio.
 */
public class FilasDeMensagensTest
{
	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	static class Aviso implements Mensagem
	{
		private static final long serialVersionUID = 1L;
	}

	private static Servico servico() throws Exception
	{
		return new Servico("127.0.0.1:7001");
	}

	@Test(timeout = 30000)
	public void renomearSobreFilaExistenteEsperaAMensagemDesabilitada() throws Exception
	{
		AgrupamentoFilasDeMensagens grupo = new AgrupamentoFilasDeMensagens(pasta.getRoot().getPath(), null);
		grupo.habilitarMensagemFila("b", grupo.inserirMensagemFila("b", new Aviso(), servico()));
		long id = grupo.inserirMensagemFila("a", new Aviso(), servico());
		// a primeira mensagem de "a" ainda esta' desabilitada: "a" fica como esta'
		assertFalse(grupo.renomearFila("a", "b"));
		grupo.habilitarMensagemFila("a", id);
		assertTrue(grupo.renomearFila("a", "b"));
		assertEquals(2, grupo.getQuantidadeMensagens());
		assertFalse(new File(pasta.getRoot(), "a").exists());
	}

	@Test
	public void repositorioReiniciadoNaoRepeteIds() throws Exception
	{
		String dir = pasta.getRoot().getPath();
		RepositorioDeMensagens repositorio = new RepositorioDeMensagens(dir);
		long id = repositorio.inserirMensagem(new Aviso(), servico(), 60000);
		repositorio.removerMensagem(id);
		assertEquals(id + 1, new RepositorioDeMensagens(dir).inserirMensagem(new Aviso(), servico(), 60000));
	}
}
